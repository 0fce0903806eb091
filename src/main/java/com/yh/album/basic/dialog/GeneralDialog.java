/*
 * A builder-style modal dialog that shows an optional title, HTML content, up to three buttons and
 * an optional close icon. The setters only store texts, listeners and the close flag in fields. On
 * the first show, onCreate inflates the layout and initViews reads those fields once to set
 * visibility and wire clicks, so later changes are not applied, except the title, which setTitle
 * pushes to an existing view. Every button click dismisses the dialog first and then calls its
 * listener, passing 0 for both confirm buttons and 1 for cancel.
 */
package com.yh.album.basic.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yh.album.R;

public class GeneralDialog extends Dialog {

    public enum Orientation {vertical, horizontal}

    private TextView titleView;
    private TextView contentView;
    private ImageView closeButton;
    private TextView confirmButton;
    private TextView secondConfirmButton;
    private TextView cancelButton;
    private RelativeLayout titleLayout;
    private View middleView;

    private String title;
    private String content;
    private String confirmText;
    private String secondConfirmText;
    private String cancelText;
    /**
     * When true, initViews shows the close icon and makes it dismiss the dialog without calling
     * any listener; when false, the icon keeps whatever visibility the layout gives it.
     */
    private Boolean closable = false;


    private Activity activity;
    private DialogInterface.OnClickListener confirmListener;
    private DialogInterface.OnClickListener secondConfirmListener;
    private DialogInterface.OnClickListener cancelListener;

    /**
     * The activity owns the dialog and resolves string resources for setTitle(int).
     */
    public GeneralDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Texts, listeners and the close flag are read in onCreate, so set them before the first show.
     */
    public GeneralDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public GeneralDialog setConfirmButton(String text, DialogInterface.OnClickListener listener) {
        this.confirmText = text;
        this.confirmListener = listener;
        return this;
    }

    public GeneralDialog setSecondConfirmButton(String text, DialogInterface.OnClickListener listener) {
        this.secondConfirmText = text;
        this.secondConfirmListener = listener;
        return this;
    }

    public GeneralDialog setCancelButton(String text, DialogInterface.OnClickListener listener) {
        this.cancelText = text;
        this.cancelListener = listener;
        return this;
    }

    public GeneralDialog setClosable(boolean closable) {
        this.closable = closable;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there looks up views
        // from this layout.
        setContentView(R.layout.dialog_general);
        initViews();
        getWindow().setGravity(Gravity.CENTER);
    }

    private void initViews() {
        titleLayout = findViewById(R.id.rl_title);
        titleView = findViewById(R.id.tvTitle);
        contentView = findViewById(R.id.tvContent);
        middleView = findViewById(R.id.middleView);
        confirmButton = findViewById(R.id.butnConfirm);
        secondConfirmButton = findViewById(R.id.butnConfirm1);
        cancelButton = findViewById(R.id.butnCancel);
        closeButton = findViewById(R.id.close);
        // TextUtils.isEmpty treats both null and "" as empty, so a button that was never
        // configured is removed from the layout with GONE rather than left blank.
        if (TextUtils.isEmpty(confirmText)) {
            confirmButton.setVisibility(View.GONE);
        } else {
            confirmButton.setText(confirmText);
            confirmButton.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(secondConfirmText)) {
            secondConfirmButton.setVisibility(View.GONE);
        } else {
            secondConfirmButton.setText(secondConfirmText);
            secondConfirmButton.setVisibility(View.VISIBLE);
        }
        // Without a cancel text, middleView is hidden as well; it stays visible whenever a cancel
        // text is set.
        if (TextUtils.isEmpty(cancelText)) {
            cancelButton.setVisibility(View.GONE);
            middleView.setVisibility(View.GONE);
        } else {
            cancelButton.setText(cancelText);
            cancelButton.setVisibility(View.VISIBLE);
        }
        if (closable) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        // With no title, the whole title layout is hidden, not just the text view; a later
        // setTitle only makes titleView visible again and leaves titleLayout hidden.
        if (TextUtils.isEmpty(title)) {
            titleLayout.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(content)) {
            contentView.setVisibility(View.GONE);
        } else {
            // Content is parsed as HTML, so tags such as <b> or <br> are rendered, and a literal
            // '<' must be escaped to show as text.
            contentView.setText(Html.fromHtml(content));
            contentView.setVisibility(View.VISIBLE);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is already dismissed when the listener runs. The listener receives
                // this dialog and a which value of 0, the same value the second confirm button
                // passes.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onClick(GeneralDialog.this, 0);
                }
            }
        });

        secondConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (secondConfirmListener != null) {
                    secondConfirmListener.onClick(GeneralDialog.this, 0);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (cancelListener != null) {
                    // Cancel is told apart from both confirm buttons only by the which value of 1.
                    cancelListener.onClick(GeneralDialog.this, 1);
                }
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // Null or empty titles are ignored, keeping any earlier title. Before onCreate, titleView
        // is still null, so only the field is stored, and initViews applies it later.
        if (!TextUtils.isEmpty(title)) {
            this.title = String.valueOf(title);
            if (titleView != null) {
                if (TextUtils.isEmpty(this.title)) {
                    titleView.setVisibility(View.GONE);
                } else {
                    titleView.setText(this.title);
                    titleView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void setTitle(int title) {
        // The resource is resolved through the owning activity, then handled like a text title, so
        // an empty string resource is ignored.
        setTitle(activity.getString(title));
    }

    @Override
    public void onBackPressed() {
        // A back press only closes the dialog; cancelListener is never called on this path.
        super.onBackPressed();
        this.dismiss();
    }

}
