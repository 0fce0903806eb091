package com.yh.album.xmpush;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.UmengMessageService;

/**
 * Receives the push payload from the push service.
 */
public class UMPushIntentService extends UmengMessageService {

    @Override
    public void onMessage(Context context, Intent intent) {
        throw new UnsupportedOperationException();
    }
}
