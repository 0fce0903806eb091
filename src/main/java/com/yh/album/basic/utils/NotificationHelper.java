/*
 * Posts push notifications that open a target activity with the message's data, optionally with a
 * big picture downloaded from the message's large-icon URL. Both showNotification overloads post
 * immediately when there is no icon URL, a bitmap is already supplied, or the device is below API
 * 16. Otherwise they start LargeIconTask, which downloads the image off the main thread and calls
 * the field-based overload again with the bitmap, so the second pass takes the immediate path.
 * Each posted notification also gets a dismiss broadcast built by createDismissIntent.
 */
package com.yh.album.basic.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.yh.album.R;
import com.yh.album.services.NotificationDismissedReceiver;
import com.yh.album.xmpush.UMessageModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NotificationHelper {

	/**
	 * When a download is needed, the model is unpacked into LargeIconTask with comment and fan
	 * false and suid empty. The final intent then also carries those three extras, which this
	 * direct path does not set.
	 */
	public static void showNotification(final Context context, UMessageModel model, int id) {
		if (TextUtils.isEmpty(model.largeIcon) || model.bitmap != null ||  Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			Bitmap btm = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_launcher);
			// The big-picture style needs the icon URL, a decoded bitmap and API 16 or later;
			// otherwise only the title, the text and the launcher icon are shown.
			if(!TextUtils.isEmpty(model.largeIcon) && model.bitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(model.bitmap).setBigContentTitle(model.title).setSummaryText(model.text).bigLargeIcon(btm);
				builder.setStyle(style);
			}
			builder.setSmallIcon(R.drawable.logo_28);
			builder.setLargeIcon(btm);
			builder.setContentTitle(model.title);
			builder.setContentText(model.text);

			Intent notificationIntent = new Intent(context,model.cls);
			notificationIntent.putExtra("id", model.vid);
			notificationIntent.putExtra("notification", model.isnotify);
			notificationIntent.putExtra("EXTRA_WEBVIEW_URL", model.url);
			notificationIntent.putExtra("EXTRA_WEBVIEW_TITLE", model.title);
			notificationIntent.putExtra("EXTRA_WEBVIEW_TYPE", model.type);
			notificationIntent.putExtra("job_id", model.job_id);
			notificationIntent.putExtra("pid", model.pid);
			notificationIntent.putExtra("EXTRA_PULLID", model.uid);
			notificationIntent.putExtra("uid", model.uid);
			notificationIntent.putExtra("name", model.name);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// addParentStack places the target's declared parent activities, if any, beneath it,
			// so Back from the opened screen returns to that parent.
			stackBuilder.addParentStack(model.cls);
			stackBuilder.addNextIntent(notificationIntent);
			// Uptime in milliseconds serves as the request code for both PendingIntents; distinct
			// codes keep FLAG_UPDATE_CURRENT from overwriting the extras of an earlier
			// notification's intent.
			long id_noti = SystemClock.uptimeMillis();
			PendingIntent contentIntent = stackBuilder.getPendingIntent((int)id_noti, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(contentIntent);
			builder.setDeleteIntent(createDismissIntent(context, (int)id_noti, model.vid, model.type, model.job_id));
			builder.setAutoCancel(true);
			builder.setPriority(Notification.PRIORITY_MAX);
			builder.setTicker(model.text);
			builder.setDefaults(Notification.DEFAULT_ALL);
			Notification noti = builder.build();
			NotificationManager mManager = (NotificationManager)context.getSystemService(Activity.NOTIFICATION_SERVICE);
			// The caller's id, not the uptime value, identifies the notification, so posting again
			// with the same id replaces the earlier one.
			mManager.notify(id,noti);
		} else {
			// The icon URL is not empty here and no bitmap is set, so the picture is fetched first
			// and the notification appears only after the download ends.
			new LargeIconTask(context, model.title, model.text, model.url, model.vid, model.type, model.isnotify, id, model.cls, model.largeIcon, model.pic_type, model.uid, model.pid, model.name, false, false, "", model.job_id).execute(new String[0]);
		}
	}

	public static void showNotification(final Context context,String title,String text,String url,String vid,String type,boolean isnotify,int id, Class<?> cls, String largeIcon, String pic_type, Bitmap bitmap, String uid, String pid, String name, boolean comment, boolean fan, String suid, String job_id) {
		if (TextUtils.isEmpty(largeIcon) || bitmap != null ||  Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			Bitmap btm = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_launcher);
			if(!TextUtils.isEmpty(largeIcon) && bitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setBigContentTitle(title).setSummaryText(text).bigLargeIcon(btm);
				builder.setStyle(style);
			}
			builder.setSmallIcon(R.drawable.logo_28);
			builder.setLargeIcon(btm);
			builder.setContentTitle(title);
			builder.setContentText(text);

			// Unlike the model overload, this intent also carries comment, fan and suid, and
			// EXTRA_PULLID repeats uid.
			Intent notificationIntent = new Intent(context,cls);
			notificationIntent.putExtra("id", vid);
			notificationIntent.putExtra("notification", isnotify);
			notificationIntent.putExtra("uid", uid);
			notificationIntent.putExtra("pid", pid);
			notificationIntent.putExtra("name", name);
			notificationIntent.putExtra("comment", comment);
			notificationIntent.putExtra("fan", fan);
			notificationIntent.putExtra("suid", suid);
			notificationIntent.putExtra("EXTRA_WEBVIEW_URL", url);
			notificationIntent.putExtra("EXTRA_WEBVIEW_TITLE", title);
			notificationIntent.putExtra("EXTRA_WEBVIEW_TYPE", type);
			notificationIntent.putExtra("job_id", job_id);
			notificationIntent.putExtra("EXTRA_PULLID", uid);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(cls);
			stackBuilder.addNextIntent(notificationIntent);
			long id_noti = SystemClock.uptimeMillis();
			PendingIntent contentIntent = stackBuilder.getPendingIntent((int)id_noti, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(contentIntent);
			builder.setDeleteIntent(createDismissIntent(context, (int)id_noti, vid, type, job_id));
			builder.setAutoCancel(true);
			builder.setPriority(Notification.PRIORITY_MAX);
			builder.setTicker(text);
			builder.setDefaults(Notification.DEFAULT_ALL);
			Notification noti = builder.build();
			NotificationManager mManager = (NotificationManager)context.getSystemService(Activity.NOTIFICATION_SERVICE);
			mManager.notify(id,noti);
		} else {
			new LargeIconTask(context, title, text, url, vid, type, isnotify, id, cls, largeIcon, pic_type, uid, pid, name, comment, fan, suid, job_id).execute(new String[0]);
		}
	}

	/**
	 * Builds the broadcast sent when the user swipes the notification away, carrying the video id,
	 * type, job id and the request code under the notificationdeleteId key. Using the same uptime
	 * request code as the content intent keeps each dismiss intent separate. With flags 0, an
	 * existing matching PendingIntent would be reused with its old extras.
	 */
	private static PendingIntent createDismissIntent(Context context, int notificationId, String id, String type, String job_id) {
		Intent intent = new Intent(context, NotificationDismissedReceiver.class);
		intent.putExtra("id", id);
		intent.putExtra("EXTRA_WEBVIEW_TYPE", type);
		intent.putExtra("job_id", job_id);
		intent.putExtra("com.bokec.dacne.notificationdeleteId", notificationId);

		return PendingIntent.getBroadcast(context.getApplicationContext(),
				notificationId, intent, 0);
	}

	/**
	 * Downloads the large-icon image in the background and then reposts the notification with it
	 * from onPostExecute on the main thread; like any AsyncTask, it is meant to be executed from
	 * the main thread.
	 */
	public static class LargeIconTask extends AsyncTask{

		private Context context;
		private String title,text,url,vid,type,largeIcon,picType,uid,pid,name,suid,jobId;
		private boolean isNotify,comment,fan;
		private int notifyId;
		private Class<?> cls;
		public LargeIconTask(Context context, String title, String text,String url,String vid,String type,boolean isNotify,int id, Class<?> cls, String largeIcon, String picType, String uid, String pid, String name, boolean comment, boolean fan, String suid, String job_id) {
			this.context = context;
			this.title = title;
			this.text = text;
			this.url = url;
			this.vid = vid;
			this.type = type;
			this.isNotify = isNotify;
			this.notifyId = id;
			this.cls = cls;
			// The icon string is passed through UrlUtils.addImageBaseUrl before being stored;
			// downloadBitmap opens that result, and notifyWithBitmap hands it back to
			// showNotification.
			this.largeIcon = UrlUtils.addImageBaseUrl(largeIcon);
			this.picType = picType;
			this.uid = uid;
			this.pid = pid;
			this.comment = comment;
			this.fan = fan;
			this.suid = suid;
			this.jobId = job_id;
			this.name = name;
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			// execute is called with an empty String[], which arrives here as the objects array
			// itself; its contents are not used, since the URL comes from the field.
			return downloadBitmap((String[]) objects);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		protected void onPostExecute(Object object) {
			// Runs on the main thread after the download, with a Bitmap or null.
			notifyWithBitmap((Bitmap)object);
		}

		protected Bitmap downloadBitmap(String... params) {
			HttpURLConnection conn = null;
			try {
				// Connect and read timeouts are 15 and 30 seconds; malformed URLs and IO errors
				// return null through the catch blocks, and the connection is disconnected on
				// every exit.
				URL url = new URL(largeIcon);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				conn.setDoInput(true);
				conn.connect();
				InputStream input = conn.getInputStream();
				// Returns null when decoding fails or on IO errors; then the notification is shown
				// without the picture.
				return BitmapFactory.decodeStream(input);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return null;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		protected void notifyWithBitmap(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// A failed download shows the notification without the picture (no icon URL, so no second download).
			NotificationHelper.showNotification(this.context, title, text, url, vid, type, isNotify, notifyId, cls, bitmap != null ? largeIcon : null, picType, bitmap, uid, pid, name, comment, fan, suid, jobId);
		}
	}
}
