/*
 * Composite search field built from an inflated layout that holds an EditText and a clear button,
 * with most methods forwarding to the EditText. The clear button starts invisible, and callers
 * show it through setClearButtonVisibility. Tapping it empties the text and then calls the
 * optional clear listener. Overriding setOnClickListener turns the field into a tappable entry
 * point that cannot be edited.
 */
package com.yh.album.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.yh.album.R;

/**
 * 
 *        有一个清除按钮的EditText
 */
public class ClearableEditText extends RelativeLayout {

	private EditText editText;
	private ImageView clearButton;
	private OnClickListener clearListener;
	private Context context;

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(attrs);
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView(attrs);
	}

	private void initView(AttributeSet attrs) {
		// Apply the custom controls layout from XML
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true adds the layout's children directly under this RelativeLayout, so the
		// findViewById calls below can find them.
		li.inflate(R.layout.view_edittext_oldclearable, this, true);

		// Get references to the child controls
		editText = findViewById(R.id.edittext);
		clearButton = findViewById(R.id.button_clear);

		// Clear the text when the button is pressed
		clearButton.setVisibility(View.INVISIBLE);
		clearButton.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
				// The text is cleared before the listener runs, so the listener sees an empty
				// field.
				editText.setText("");
				if (clearListener != null)
					clearListener.onClick(v);
			}
		});
	}

	/**
	 * 获得EditText的Text值
	 * 
	 * @return Editable
	 */
	public Editable getText() {
		return editText.getText();
	}

	/**
	 * 设置EditText的Text值
	 */
	public void setText(String text) {
		editText.setText(text);
	}

	/**
	 * 设置消除按钮状态
	 */
	public void setClearButtonVisibility(int status) {
		// Takes a View visibility constant such as View.VISIBLE or View.GONE.
		clearButton.setVisibility(status);
	}

	/**
	 * 设置提示
	 */
	public void setHint(String hint) {
		editText.setHint(hint);
	}
	/**
	 * 获取EditText对象
	 */
	public EditText getEditText(){
		return editText;
	}
	
	public void setSearchIcon(int icon){
		// For an unknown id, getDrawable(int) throws Resources.NotFoundException rather than
		// returning null.
		Drawable iconDrawable = getContext().getResources().getDrawable(icon);
		if (iconDrawable !=null){
			// setCompoundDrawables draws nothing for a drawable without bounds, so the intrinsic
			// size is applied first; the icon goes on the left side.
			iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
			editText.setCompoundDrawables(iconDrawable,null,null,null);
		}
	}
	
	public void setSearchBg(int bg){
		editText.setBackgroundResource(bg);
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		// An unfocusable EditText opens no keyboard when tapped, so the tap reaches the listener
		// directly. The listener is set on the inner EditText, not on this layout.
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
		editText.setOnClickListener(listener);
	}

	public void setOnClearListener(OnClickListener listener) {
		this.clearListener = listener;
	}
}
