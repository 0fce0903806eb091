package com.lansosdk.videoeditor;

import android.content.Context;

/** Entry point of the editor SDK; makes and checks no key. */
public class LanSoEditor {
    private static Context context;

    /**
     * keyFileName is unused. The application context is kept so no Activity stays referenced.
     */
    public static void initSDK(Context ctx, String keyFileName) {
        context = ctx.getApplicationContext();
    }
}
