/*
 * Shows a grid of the device's JPEG and PNG images and returns the tapped one to the caller.
 * initViews loads the image paths once from the media store, newest first. The same list goes to
 * PhotoWallAdapter and to the click handler, so grid positions match list indices. A tap on a
 * non-empty path sets RESULT_OK with the path under the extra "path" and finishes.
 */
package com.yh.album.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.yh.album.R;
import com.yh.album.adapter.PhotoWallAdapter;
import com.yh.album.app.BaseActivity;

import java.util.ArrayList;

public class PhotoWallActivity extends BaseActivity {
	private String logTag = PhotoWallActivity.class.getSimpleName();

	private GridView photoGrid;
	private PhotoWallAdapter adapter;
	private ArrayList<String> imagePaths;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_wall);
		initViews();
		initItemClick();
	}

	private void initItemClick() {
		photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes imagePaths directly, which relies on the adapter showing
				// that list in the same order.
				String path = imagePaths.get(position);
				Log.d(logTag, "onItemClick: --  position = " + position + "  path = " + path);
				if (!TextUtils.isEmpty(path)) {
					Intent intent = new Intent();
					intent.putExtra("path", path);
					PhotoWallActivity.this.setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	private void initViews() {
		TextView cancelTv = findViewById(R.id.tv_back);
		photoGrid = findViewById(R.id.photo_wall_grid);
		imagePaths = loadImagePaths(0);
		adapter = new PhotoWallAdapter(this, imagePaths);
		photoGrid.setAdapter(adapter);
		cancelTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PhotoWallActivity.this.finish();
			}
		});
	}

	private ArrayList<String> loadImagePaths(int position) {
		Uri image_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String projection[] = { MediaStore.Images.Media.DATA };
		ContentResolver cr = this.getContentResolver();
		// Matches three MIME types joined by "or", with the values bound from selectionArgs in the
		// same order. The query sorts by DATE_MODIFIED ascending.
		String selection = MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or "
				+ MediaStore.Images.Media.MIME_TYPE + "=?";
		String[] selectionArgs = { "image/jpg", "image/jpeg", "image/png" };
		Cursor cursor = cr.query(image_uri, projection, selection, selectionArgs, MediaStore.Images.Media.DATE_MODIFIED);
		ArrayList<String> list = null;
		if (cursor != null) {
			// Walking from the last row backwards reverses that order. For example, rows modified
			// at 10, 20 and 30 yield paths in the order 30, 20, 10.
			if (cursor.moveToLast()) {
				list = new ArrayList<String>();
				do {
					String path = cursor.getString(0);
					// Skips rows with no file path and any path containing CCDownload.
					if (!TextUtils.isEmpty(path) && !path.contains("CCDownload")) {
						list.add(path);
					}
				} while (cursor.moveToPrevious());
			}
			cursor.close();
		}
		// Returns null rather than an empty list when the query returns no cursor or finds no
		// rows.
		return list;
	}
}
