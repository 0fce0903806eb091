// Stand-in for Umeng's Xiaomi vendor push channel; there is no vendor push here, so registering does nothing.
package org.android.agoo.xiaomi;

import android.content.Context;

public class MiPushRegistar {

    /**
     * appId and appKey are ignored; Umeng's version registers with Xiaomi push using them.
     */
    public static void register(Context context, String appId, String appKey) {
    }
}
