package com.yh.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lansosdk.box.AeRenderTest;
import com.tangdou.datasdk.model.Template;
import com.yh.album.activity.BrowseActivity;
import com.yh.album.activity.FinalVideoActivity;
import com.yh.album.models.TemplateElement;
import com.yh.album.player.MyPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A6: the filled template rendered from BrowseActivity, previewed in place or handed on. */
@RunWith(RobolectricTestRunner.class)
public class RenderTest {
    /** The served template t1: a photo and a text slot over a 2 s, 25 fps composition. */
    private static final String DIR = new File("stubs/backend/data/templates/t1").getAbsolutePath();

    @Before
    public void encoder() {
        // Added before each test, since every render writes H.264.
        TestBackend.addVideoEncoder();
    }

    /** A 25 fps 720x1280 H.264 track of that many frames in the template folder. */
    private static void addVideo(String name, int frames) {
        // At 25 fps, 20 frames last 0.8 s.
        AeRenderTest.addVideo(DIR + "/" + name, frames);
    }

    private static ArrayList<TemplateElement> elements(boolean filled) throws Exception {
        // The served config: its text slot has a bgColor, as the server gives it.
        ArrayList<TemplateElement> elements = TemplateElement.Companion.fromJson(
                new String(Files.readAllBytes(Paths.get(DIR, "config.json")), StandardCharsets.UTF_8));
        // A blue 72x128 JPEG has the same 9:16 shape as the 720x1280 template.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Element 0 is the photo slot and element 1 is the text slot. A test leaves the text empty
        // to get an unfilled template.
        elements.get(0).setPicpath(photo.getPath());
        if (filled) {
            elements.get(1).setEdittext("Happy day");
        }
        return elements;
    }

    private static BrowseActivity browse(int type, String dataJson, ArrayList<TemplateElement> elements) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowseActivity.class);
        // Only width, height and type are set. The type chooses the render source, as the last
        // test shows.
        intent.putExtra("template", new Gson().fromJson(
                "{\"width\":720,\"height\":1280,\"type\":" + type + "}", Template.class));
        intent.putExtra("template_dir", DIR);
        // The file may be missing, as none.json is, and then there is no AE layer.
        intent.putExtra("datajson_path", DIR + "/" + dataJson);
        intent.putParcelableArrayListExtra("element", elements);
        return Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
    }

    /** Taps "finish" and waits for the final-video screen; gives the video path it was handed. */
    private static String finish(BrowseActivity activity) {
        activity.findViewById(R.id.tv_finish).performClick();
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so the lambda keeps it in the array for the
        // checks below.
        TestBackend.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(FinalVideoActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return next[0].getStringExtra("videopath");
    }

    @Test
    public void aFilledTemplateRendersThenPlaysOrOpensTheFinalVideo() throws Exception {
        BrowseActivity activity = browse(0, "data.json", elements(true));
        MyPlayer player = activity.findViewById(R.id.ijk);
        TextView progress = activity.findViewById(R.id.tv_executeVideoProgress);

        activity.findViewById(R.id.iv_play).performClick();
        // The player has a data source only once the preview render is done.
        TestBackend.idleUntil(() -> player.dataSourceObjects != null);
        String preview = player.getCurrentUrl().toString();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(progress.getText().toString().endsWith("%"));
        // The 50 frames of the composition, each with the slot bitmaps drawn in.
        assertEquals(50 * 16, new File(preview).length());

        String video = finish(activity);
        // Finishing hands on the preview file rather than rendering again, so it is still frames x
        // 16 = 800 bytes.
        assertEquals(preview, video);
        assertEquals(50 * 16, new File(video).length());
    }

    @Test
    public void anUnfilledSlotStartsNothing() throws Exception {
        TestBackend.primeToasts();
        BrowseActivity activity = browse(0, "data.json", elements(false));
        activity.findViewById(R.id.tv_finish).performClick();
        activity.findViewById(R.id.iv_play).performClick();
        // The sleep and idle give any started work time to show. Yet no toast other than the
        // prompt, no screen and no progress may appear.
        Thread.sleep(300);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("请先全部选择好素材", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_executeVideoProgress).getVisibility());
    }

    @Test
    public void theTemplateTypeChoosesTheSourceAndDataJsonTheAeLayer() throws Exception {
        // 20 and 10 frames give 320 and 160 bytes below, so each length shows which source was
        // used.
        addVideo("video.mp4", 20);
        addVideo("dise.mp4", 10);
        // mask.mp4 is not readable: no MV layer. Type 0 has no source: the 50-frame animation.
        assertEquals(50 * 16, new File(finish(browse(0, "data.json", elements(true)))).length());
        // type 1 renders over the template video, type 2 over dise.mp4
        assertEquals(20 * 16, new File(finish(browse(1, "data.json", elements(true)))).length());
        assertEquals(10 * 16, new File(finish(browse(2, "data.json", elements(true)))).length());

        // Without data.json there is no AE layer; the MV pair (video.mp4 through mask.mp4) alone.
        addVideo("mask.mp4", 20);
        // Here the pair's 20 frames set the length: 20 x 16 = 320 bytes.
        assertEquals(20 * 16, new File(finish(browse(0, "none.json", elements(true)))).length());
    }
}
