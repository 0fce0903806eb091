/*
 * Starts the app's screens with explicit intents, each static method building one intent from its
 * arguments and launching it from the given activity; it also hands a downloaded package file to
 * the system installer. Launches that expect a result use fixed request codes: 233 for both login
 * screens, 207 for cropping and 217 for the photo wall. The calling activity must match these
 * codes in onActivityResult. The map-based launchers read fixed keys and cast the values, so a
 * value of the wrong type fails with a ClassCastException before anything starts.
 */
package com.yh.album.basic.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.tangdou.datasdk.model.Template;
import com.yh.album.activity.BrowseActivity;
import com.yh.album.activity.CropActivity;
import com.yh.album.activity.FinalVideoActivity;
import com.yh.album.activity.LoginPhoneActivity;
import com.yh.album.activity.LoginThirdPartyActivity;
import com.yh.album.activity.MainActivity;
import com.yh.album.activity.OtherLoginActivity;
import com.yh.album.activity.PhotoWallActivity;
import com.yh.album.activity.TemplateDetail;
import com.yh.album.app.GlobalApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class ActivityNavigator {

	public static void startMainWithScheme(Activity activity, boolean isScheme) {
		Intent intent = new Intent();
		intent.setClass(activity, MainActivity.class);
		intent.putExtra("isscheme", isScheme);
		activity.startActivity(intent);
	}
	
	/**
	 * The position travels as the int extra tab; which index maps to which tab is decided by the
	 * main screen.
	 */
	public static void startMainTab(Activity activity, int position) {
		Intent intent = new Intent();
		intent.setClass(activity, MainActivity.class);
		intent.putExtra("tab", position);
		activity.startActivity(intent);
	}
	
	public static void startOtherLogin(Activity activity) {
		Intent intent = new Intent(activity, OtherLoginActivity.class);
		activity.startActivity(intent);
	}
	
	public static void installApk(String filePath){
		SystemUtils.log("Begin to install " + filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(filePath);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// started from the application context, so a new task is required
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// getUriForFile throws IllegalArgumentException when the file lies outside the paths
			// configured for the provider with authority com.yh.album.fileprovider.
			Uri apkUri = FileProvider.getUriForFile(GlobalApplication.getAppContext(), "com.yh.album.fileprovider", file);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// setFlags replaces all flags, which loses nothing here because no other flag was set
			// on this branch.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
        GlobalApplication.getAppContext().startActivity(intent);
	}
	
	public static void startPhoneLogin(Activity activity, String phone){
		Intent intent = new Intent(activity, LoginPhoneActivity.class);
		intent.putExtra("EXTRA_PHONE_NUM", phone);
		// Request code 233 is shared with startThirdPartyLogin, so the result handler cannot tell
		// the two login screens apart by code alone.
		activity.startActivityForResult(intent, 233);
	}
	
	public static void startThirdPartyLogin(Activity activity, String type){
		Intent loginplatform = new Intent(activity, LoginThirdPartyActivity.class);
		loginplatform.putExtra("EXTRA_LOGIN_TYPE", type);
		activity.startActivityForResult(loginplatform, 233);
	}
	
	public static void startTemplateDetail(Activity activity){
		Intent intent = new Intent(activity, TemplateDetail.class);
		activity.startActivity(intent);
	}
	
	public static void startCrop(Activity activity, String path, Integer width, Integer height){
		Intent intent = new Intent(activity, CropActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("width", width);
		intent.putExtra("height", height);
		activity.startActivityForResult(intent, 207);
	}

	public static void startFinalVideo(Activity activity, Map<String, Object> map){
		Intent intent = new Intent(activity, FinalVideoActivity.class);
		// Only the videopath entry of the map is used; a missing key passes a null extra.
		intent.putExtra("videopath", (String)map.get("videopath"));
		activity.startActivity(intent);
	}
	
	public static void startPhotoWall(Activity activity){
		Intent intent = new Intent(activity, PhotoWallActivity.class);
		activity.startActivityForResult(intent, 217);
	}
	
	public static void startBrowse(Activity activity, Map<String, Object> map){
		Intent intent = new Intent(activity, BrowseActivity.class);
		intent.putExtra("template_dir", (String)map.get("template_dir"));
		intent.putExtra("datajson_path", (String)map.get("datajson_path"));
		intent.putExtra("template", (Template)map.get("template"));
		// The element list is written as a parcelable array list, so every item must implement
		// Parcelable.
		intent.putParcelableArrayListExtra("element", (ArrayList)map.get("element"));
		activity.startActivity(intent);
	}
}
