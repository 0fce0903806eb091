/*
 * Reports a dismissed notification to the server. onReceive copies the notification's identifiers
 * from the intent into a parameter map and tags the event as a dismissal. It sends the map through
 * BasicRpc's addNotification call, then notifies the app-wide iPushClickOrDismiss callback if one
 * is registered.
 */
package com.yh.album.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.yh.album.app.GlobalApplication;
import com.yh.album.basic.rpc.BasicRpc;
import com.yh.album.basic.utils.DateUtils;

import java.util.HashMap;
import java.util.Map;

public class NotificationDismissedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
        int id = extras.getInt("com.bokec.dacne.notificationdeleteId");
        String vid = intent.getStringExtra("id");
        String mtype = intent.getStringExtra("EXTRA_WEBVIEW_TYPE");
        String job_id = intent.getStringExtra("job_id");
        Map<String, Object> params = new HashMap<String, Object>();
        // A missing extra goes into the map as a null value, since HashMap accepts nulls.
        params.put("vid", vid);
        params.put("tag", "2");//点击打开1和消失2
        params.put("type", mtype);
        params.put("job_id", job_id);
        params.put("time", DateUtils.encodeNow());
        BasicRpc.getInstance().execute(null, BasicRpc.getBasicService().addNotification(params), null);
        // The static callback is optional, and the null check keeps the receiver working when
        // nothing has set it.
        if(GlobalApplication.iPushClickOrDismiss!=null){
        	GlobalApplication.iPushClickOrDismiss.onPushClickOrDismiss();
        }
	}
}
