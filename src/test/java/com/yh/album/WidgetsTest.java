/*
 * Exercises views and dialogs on a plain Activity built for each test. It covers GeneralDialog's
 * button wiring and visibility rules, LoadingDialog's message, and ClearableEditText's clear
 * button. It also draws ArcProgressBar into a real bitmap and measures the heights of three
 * aspect-ratio image views. Each widget is constructed directly, and the tests check what a caller
 * can observe.
 */
package com.yh.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.yh.album.basic.dialog.GeneralDialog;
import com.yh.album.basic.dialog.LoadingDialog;
import com.yh.album.views.ArcProgressBar;
import com.yh.album.views.AspectRatioImageView;
import com.yh.album.views.AspectRatioQuadrateImageView;
import com.yh.album.views.ClearableEditText;
import com.yh.album.widget.DynamicHeightImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** A15: the dialogs and widgets no screen reaches yet, used as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * A field initializer, and JUnit creates a new test instance per test, so each test gets its
     * own resumed Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void generalDialogButtonsReportTheirChoiceAndDismiss() {
        List<Integer> choices = new ArrayList<>();
        DialogInterface.OnClickListener listener = (dialog, which) -> choices.add(which);
        // The content is rendered as HTML, so the content view shows "Delete?" without the bold
        // tags.
        GeneralDialog dialog = new GeneralDialog(activity).setContent("<b>Delete?</b>")
                .setConfirmButton("Yes", listener).setCancelButton("No", listener);
        dialog.setTitle(R.string.dialog_title);
        dialog.show();
        assertEquals(activity.getString(R.string.dialog_title), ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Delete?", ((TextView) dialog.findViewById(R.id.tvContent)).getText().toString());
        // With both a confirm and a cancel button set, butnConfirm1 and the close icon stay GONE.
        assertEquals(View.GONE, dialog.findViewById(R.id.butnConfirm1).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.close).getVisibility());
        dialog.findViewById(R.id.butnConfirm).performClick();
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.findViewById(R.id.butnCancel).performClick();
        // The listener receives 0 for confirm and 1 for cancel, in click order, and each click
        // also dismisses the dialog.
        assertEquals(List.of(0, 1), choices);

        // closable with only a confirm button: no cancel, no divider, the close icon dismisses
        GeneralDialog closable = new GeneralDialog(activity).setConfirmButton("OK", listener).setClosable(true);
        closable.show();
        assertEquals(View.GONE, closable.findViewById(R.id.butnCancel).getVisibility());
        assertEquals(View.GONE, closable.findViewById(R.id.middleView).getVisibility());
        assertEquals(View.GONE, closable.findViewById(R.id.rl_title).getVisibility());
        closable.findViewById(R.id.close).performClick();
        assertFalse(closable.isShowing());
        // Dismissing through the close icon does not call the listener, so only the two earlier
        // choices are recorded.
        assertEquals(2, choices.size());
    }

    @Test
    public void loadingDialogShowsItsMessage() {
        LoadingDialog dialog = LoadingDialog.create(activity);
        dialog.setMessage("Saving");
        dialog.show();
        assertTrue(dialog.isShowing());
        assertEquals("Saving", ((TextView) dialog.findViewById(R.id.id_tv_loadingmsg)).getText().toString());
    }

    @Test
    public void clearableEditTextClearButtonEmptiesTheText() {
        // Built from an empty attribute set; the clear button starts INVISIBLE and is made visible
        // by hand before it is clicked.
        ClearableEditText edit = new ClearableEditText(activity, Robolectric.buildAttributeSet().build());
        List<View> cleared = new ArrayList<>();
        edit.setOnClearListener(cleared::add);
        View clear = edit.findViewById(R.id.button_clear);
        assertEquals(View.INVISIBLE, clear.getVisibility());
        edit.setText("hello");
        edit.setClearButtonVisibility(View.VISIBLE);
        assertEquals("hello", edit.getText().toString());
        clear.performClick();
        assertEquals("", edit.getText().toString());
        // The clear listener receives the clear button view itself, exactly once.
        assertEquals(List.of(clear), cleared);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void arcProgressBarDrawsWithItsAttributes() {
        // NATIVE graphics mode makes draw() rasterize real pixels, which the getPixel checks below
        // depend on.
        ArcProgressBar bar = new ArcProgressBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arcRadius, "30px").addAttribute(R.attr.arcStrokeWidth, "6px")
                .addAttribute(R.attr.arcBgColor, "#ff0000ff").addAttribute(R.attr.arcColor, "#ffff0000")
                .addAttribute(R.attr.arcTextColor, "#ff00ff00").build());
        // Laid out at 100x100, the arc is centred at (50,50). The background circle has radius 30
        // and the arc runs on radius 30 + 6/2 = 33, so (50,17) is its top and (83,50) its
        // rightmost point.
        bar.layout(0, 0, 100, 100);
        // With progress 50 the arc covers half the circle, from the top clockwise through the
        // right, so the left point (17,50) stays transparent (0).
        bar.setProgress(50);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        assertEquals(Color.BLUE, bitmap.getPixel(50, 27));   // inside the 30px background circle
        assertEquals(Color.RED, bitmap.getPixel(55, 17));    // the arc starts at the top, radius 30 + 6/2
        assertEquals(Color.RED, bitmap.getPixel(83, 50));    // and runs clockwise over half the circle
        assertEquals(0, bitmap.getPixel(17, 50));            // the other half stays empty
        boolean text = false;
        // The text's exact position depends on font metrics, so any green pixel in the central
        // 40x30 box counts, not one fixed point.
        for (int x = 30; x < 70; x++) {
            for (int y = 35; y < 65; y++) {
                text |= bitmap.getPixel(x, y) == Color.GREEN;
            }
        }
        assertTrue("progress text in the text colour", text);
    }

    @Test
    public void aspectRatioViewsMeasureToTheirRatio() {
        // An EXACTLY 504 width with an unspecified height leaves each view to derive its height
        // from the width.
        int width = MeasureSpec.makeMeasureSpec(504, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        AspectRatioImageView wide = new AspectRatioImageView(activity, null);
        wide.setImageDrawable(new ColorDrawable(Color.RED));
        wide.measure(width, height);
        // These heights fix each view's ratio: 285 for a 504 width here, 504 for the square
        // variant, and 504 * 1.5 = 756 for the dynamic one.
        assertEquals(285, wide.getMeasuredHeight());
        AspectRatioQuadrateImageView square = new AspectRatioQuadrateImageView(activity, null);
        square.setImageDrawable(new ColorDrawable(Color.RED));
        square.measure(width, height);
        assertEquals(504, square.getMeasuredHeight());
        DynamicHeightImageView dynamic = new DynamicHeightImageView(activity, null);
        dynamic.setRatio(1.5f);
        dynamic.measure(width, height);
        assertEquals(756, dynamic.getMeasuredHeight());
    }
}
