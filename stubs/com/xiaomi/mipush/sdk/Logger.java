// Stand-in for the Xiaomi push SDK's log switch; there is no Xiaomi push here, so nothing is logged through it.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {

    public static void setLogger(Context context, LoggerInterface logger) {
    }
}
