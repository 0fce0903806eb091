/*
 * A centred progress dialog built through create, which applies the CustomProgressDialog style and
 * the dialog_progress layout, while setMessage changes the shown text.
 */
package com.yh.album.basic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.yh.album.R;

public class LoadingDialog extends Dialog{
	
	private Context context = null;
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	public LoadingDialog(Context context, int themeResId) {
		super(context,themeResId);
		this.context = context;
	}
	
	public static LoadingDialog create(Context context) {
		LoadingDialog dialog = new LoadingDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.dialog_progress);	
		
		// Gravity is written directly into the window's current attributes object, centring the
		// dialog.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		
		return dialog;
	}
	
	public void setMessage(String strMessage) {
		// The text view exists only after create has set the content view; a dialog built with the
		// bare constructor finds null, and the message is skipped.
		TextView tvMsg = this.findViewById(R.id.id_tv_loadingmsg);
		
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
	}
}
