package com.yh.album.xmpush;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;
import com.yh.album.activity.MainActivity;
import com.yh.album.basic.utils.NotificationHelper;

import org.json.JSONObject;

/**
 * Receives the push payload from the push service.
 */
public class UMPushIntentService extends UmengMessageService {

    @Override
    public void onMessage(Context context, Intent intent) {
        // Any failure here drops the message with only a stack trace. That covers a missing body,
        // bad JSON, a null extra or a null msg_id.
        try {
            // The push service puts the message JSON under "body".
            UMessage msg = new UMessage(new JSONObject(intent.getStringExtra("body")));
            UMessageModel model = new UMessageModel();
            model.title = msg.title;
            model.text = msg.text;
            // Dereferences msg.extra directly, so a message without extras goes to the catch.
            model.largeIcon = msg.extra.get("largeIcon");
            model.url = msg.extra.get("url");
            model.vid = msg.extra.get("vid");
            model.type = msg.extra.get("type");
            model.job_id = msg.extra.get("job_id");
            model.pid = msg.extra.get("pid");
            model.uid = msg.extra.get("uid");
            model.name = msg.extra.get("name");
            model.pic_type = msg.extra.get("pic_type");
            model.isnotify = true;
            // The notification is built to open MainActivity, marked as coming from a push.
            model.cls = MainActivity.class;
            // The same message arriving twice (push and vendor channel) replaces its notification.
            NotificationHelper.showNotification(context, model, msg.msg_id.hashCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
