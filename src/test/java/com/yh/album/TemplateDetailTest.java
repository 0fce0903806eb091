/*
 * Drives TemplateDetail through Robolectric against the local backend started once for the class.
 * It pumps the main looper until the first page of two templates arrives, then checks the saved
 * template detail and the player's datum mode, preview URL and preparing state. A pause and resume
 * then brings the list to three rows. Finally the list is laid out so that a click on the second
 * row switches the player to that template.
 */
package com.yh.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.tangdou.datasdk.model.Template;
import com.yh.album.activity.TemplateDetail;
import com.yh.album.basic.utils.PrefsUtils;
import com.yh.album.player.MyPlayer;

import net.soulwolf.widget.ratiolayout.RatioDatumMode;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.jzvd.JZVideoPlayer;

/** A2: page 1 from the backend fills the list, selects and plays the first template; the next resume appends page 2. */
@RunWith(RobolectricTestRunner.class)
public class TemplateDetailTest {

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    @Test
    public void listArrivesPlaysFirstAndAppendsNextPage() {
        ActivityController<TemplateDetail> controller = Robolectric.buildActivity(TemplateDetail.class).setup();
        TemplateDetail activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.rcy_templtes);
        MyPlayer player = activity.findViewById(R.id.myPlayer);

        // Loading is asynchronous, so the looper is pumped until the adapter holds both page-one
        // rows; asserting any earlier would see an empty list.
        TestBackend.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertTrue(PrefsUtils.getTemplateDetail(activity).contains("t1"));
        assertEquals(RatioDatumMode.DATUM_HEIGHT, player.datumMode);
        assertTrue(player.getCurrentUrl().toString().endsWith("/files/templates/t1/preview.mp4"));
        assertEquals(JZVideoPlayer.CURRENT_STATE_PREPARING, player.currentState);

        // Pausing and resuming is what makes the activity ask for more, and the item count has to
        // go from 2 to 3.
        controller.pause().resume();
        TestBackend.idleUntil(() -> list.getAdapter().getItemCount() == 3);

        // a tap on the landscape template plays it against the width
        list.measure(0, 0);
        // Without a measure and layout pass the RecyclerView binds no view holders, so
        // findViewHolderForAdapterPosition(1) would return null.
        list.layout(0, 0, 2000, 400);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(RatioDatumMode.DATUM_WIDTH, player.datumMode);
        assertTrue(player.getCurrentUrl().toString().endsWith("/files/templates/t2/preview.mp4"));
        assertFalse(PrefsUtils.getTemplateDetail(activity).contains("t3"));
    }
}
