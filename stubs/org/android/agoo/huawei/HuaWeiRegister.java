// Stand-in for Umeng's Huawei vendor push channel; there is no vendor push here, so registering does nothing.
package org.android.agoo.huawei;

import android.content.Context;

public class HuaWeiRegister {

    /**
     * Umeng's version starts Huawei push registration.
     */
    public static void register(Context context) {
    }
}
