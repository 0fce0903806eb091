/*
 * A full-screen, undimmed text input dialog that opens the soft keyboard shortly after it is built
 * and reports to an InputBoxListener. All views are inflated and wired in the constructor, so
 * show() only displays them. Text is submitted through the confirm view (trimmed) or the editor's
 * done action (untrimmed). submit notifies the listener, clears the field, hides the keyboard and
 * dismisses. A layout listener on the outer layout compares old and new bottoms with a third of
 * the screen height to detect the keyboard opening and closing, and a tap on that layout dismisses
 * the dialog.
 */
package com.yh.album.basic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yh.album.R;
import com.yh.album.basic.utils.AndroidUtils;
import com.yh.album.basic.utils.LogUtils;
import com.yh.album.basic.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class InputTextDialog extends Dialog {

    String TAG = InputTextDialog.class.getSimpleName();

    public interface InputBoxListener {

        void onTextSubmitted(String text);

        void onKeyboardVisibilityChanged(boolean keyboardVisible);

        void onLayoutChanged(
                View v,
                final int left, final int top, final int right, final int bottom,
                final int oldLeft, final int oldTop, final int oldRight, final int oldBottom);

    }

    private LinearLayout outsideLayout;

    private AppCompatEditText editText;

    private TextView confirmView;

    private TextView fontView;

    private Context context;

    /**
     * The last gap between the root view's height and the visible frame's bottom; it is only
     * logged, and dismiss resets it to 0.
     */
    private int lastDiff = 0;

    /**
     * Time in milliseconds of the last detected keyboard opening. It stays 0 until the first
     * opening, and while it is 0 no closing can be detected.
     */
    private long keyboardOpenTime;

    private int reserved = 0;

    /**
     * Pixel change in the outer layout's bottom that counts as the keyboard moving; for a 1920 px
     * screen it is 640.
     */
    private int threshold = 0;

    private TextView textCountView;

    private InputBoxListener listener;

    public AppCompatEditText getEditText() {
        return editText;
    }

    public InputTextDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        // The content view is set in the constructor, so initViews can find its views immediately
        // and callers can use getEditText before show().
        setContentView(R.layout.layout_dance_input_box);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // A dim amount of 0 leaves the screen behind this full-screen window undimmed.
        layoutParams.dimAmount = 0.0f;
        window.setAttributes(layoutParams);
        initViews();

        // It is computed after initViews, but it is read only inside the layout callback, which
        // runs after this.
        threshold = AndroidUtils.getScreenHeight(this.context) / 3;
    }

    private void initViews() {
        editText = findViewById(R.id.edt_content);
        confirmView = findViewById(R.id.tv_ok);
        fontView = findViewById(R.id.tv_font);
        outsideLayout = findViewById(R.id.rl_outside_view);
        textCountView = findViewById(R.id.tv_textNum);

        // show the soft keyboard shortly after the dialog is created
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on a background thread, so focus and showSoftInput are posted
                // to the edit text's UI thread 150 ms after construction; a null
                // InputMethodManager skips both.
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            editText.requestFocus();
                            imm.showSoftInput(editText, 0);
                        }
                    }
                });
            }
        }, 150);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Below 20 characters the counter shows length/20. At 20 or more a toast appears
                // instead, and the counter keeps its last value, so typing the 20th character
                // leaves "19/20" displayed.
                if (s.length() >= 20) {
                    ToastUtil.getInstance().showToastMessage("最多只能输入20个字");
                }else{
                    textCountView.setText(s.length() + "/" + 20);
                }
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit text is tagged "-1" only when no tag has been set, so a tag a caller
                // set earlier is kept.
                if (InputTextDialog.this.editText.getTag() == null) {
                    InputTextDialog.this.editText.setTag("-1");
                }
                submit(editText.getText().toString().trim());
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The done action submits the raw text without trimming, unlike the confirm view.
                // Returning true consumes the action, and every other id returns false so default
                // handling continues.
                switch (actionId) {
                    case KeyEvent.KEYCODE_BACK:
                        dismiss();
                        return false;
                    case EditorInfo.IME_ACTION_DONE:
                    case KeyEvent.KEYCODE_ENTER:
                        submit(editText.getText().toString());
                        return true;
                    default:
                        return false;
                }
            }
        });

        outsideLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    View v,
                    final int left, final int top, final int right, final int bottom,
                    final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {

                // The listener receives every raw layout change, before and regardless of the
                // keyboard checks below.
                if (listener != null) {
                    listener.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                }
                int curr_diff = 0;
                final Rect r = new Rect();
                if (getWindow() != null) {
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                    View rootView = getWindow().getDecorView().getRootView();
                    int rootHeight = rootView.getHeight();
                    // Example: a root height of 1920 and a visible frame bottom of 1200 give 720.
                    // The value is only logged and stored in lastDiff.
                    curr_diff = rootHeight - r.bottom;
                    LogUtils.logDebug("DanceInputTextDialog", " heightDifference : " + curr_diff + " mLastDiff : " + lastDiff);
                    lastDiff = curr_diff;
                    // A bottom of 0 means no earlier layout, so those passes are skipped. A shrink
                    // larger than the threshold is taken as the keyboard opening, for example from
                    // 1920 to 1100: 820 > 640.
                    if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom) > threshold) {
                        LogUtils.logDebug("DanceInputTextDialog", " 监听到软键盘弹起...");
                        keyboardOpenTime = System.currentTimeMillis();
                    } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom) > threshold && keyboardOpenTime > 0
                            && System.currentTimeMillis() - keyboardOpenTime > 300) {
                        // Growth beyond the threshold counts as closing only after an opening has
                        // been recorded and more than 300 ms have passed since then. It reports
                        // true, the same argument used by submit and the outside tap.
                        LogUtils.logDebug("DanceInputTextDialog", "监听到软件盘关闭...");
                        if (listener != null) {
                            listener.onKeyboardVisibilityChanged(true);
                        }
                    }
                    Log.d("key_height", "curr_diff =" + curr_diff + " last_diff =" + lastDiff);
                }

            }
        });

        outsideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onKeyboardVisibilityChanged(true);
                }
                // The listener is notified first, then the window's soft input state is set to
                // hidden, the dialog is dismissed and the keyboard is hidden through the outer
                // layout.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dismiss();
                AndroidUtils.hideKeyboard(context, outsideLayout);
            }
        });

    }

    /**
     * The listener receives the text before the field is cleared. Clearing fires afterTextChanged
     * with length 0, which resets the counter to "0/20" for the next use.
     */
    private void submit(String content) {
        LogUtils.logDebug(TAG, content);
        if (listener != null) {
            listener.onTextSubmitted(content);
            listener.onKeyboardVisibilityChanged(true);
        }
        editText.setText("");
        AndroidUtils.hideKeyboard(context, outsideLayout);
        dismiss();
    }

    /**
     * A null listener is accepted; every callback site checks for null before calling.
     */
    public void setListener(InputBoxListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        // Only lastDiff is reset; keyboardOpenTime keeps its value across shows.
        super.dismiss();
        lastDiff = 0;
    }

}
