/*
 * Drives the template editor screen under Robolectric by building BrowseActivity from a template
 * and an element list, then clicking its tiles. A text tile opens an input dialog, and the
 * submitted text is written back into the list the test passed in. A photo tile starts the photo
 * wall for a result. The wall's picked path is fed back so that browse starts the crop screen with
 * the slot's size, and the crop's result path ends up in the element. Shadows replace the media
 * scanner and the media store so the flow runs without a device.
 */
package com.yh.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tangdou.datasdk.model.Template;
import com.yh.album.activity.BrowseActivity;
import com.yh.album.activity.CropActivity;
import com.yh.album.activity.PhotoWallActivity;
import com.yh.album.basic.dialog.InputTextDialog;
import com.yh.album.basic.utils.FileUtils;
import com.yh.album.models.TemplateElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/** A4 (text slot) and A5 (photo slot: gallery, crop) of the template editor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowseSlotsTest.MediaScanner.class)
public class BrowseSlotsTest {

    /** The device's media scanner: it answers each scan with the file's new content uri. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        /**
         * Replaces the real scan with an immediate callback, so code waiting on a scan continues
         * at once on the calling thread. Only paths[0] is reported, so a scan of several paths
         * still gets a single callback.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            callback.onScanCompleted(paths[0], Uri.parse("content://media/external/images/media/1"));
        }
    }

    /** The device's media store: it holds the given picture rows, oldest first. */
    private static void mediaStore(String... paths) {
        // One DATA column holding a file path, with rows kept in argument order so the last
        // argument is the newest picture.
        final MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
        for (String path : paths) {
            rows.addRow(new Object[] {path});
        }
        // Registered under the MediaStore authority, so a content resolver query for media rows in
        // this test reaches this provider. query ignores its uri, projection, selection and sort
        // order and always returns the same cursor. insert, delete, update and getType do nothing.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return rows;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /**
     * Writes a solid blue JPEG of the given pixel size into the app's files dir and returns its
     * path. This gives the wall and the cropper a real decodable file with known bounds, for
     * example 800 by 600 against a 360 by 720 slot.
     */
    private static String picture(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // try-with-resources closes the stream before the path is returned, so the file is
        // complete when another activity decodes it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** BrowseActivity as TemplateDetail starts it; it fills the element list it is given. */
    private static BrowseActivity browse(ArrayList<TemplateElement> elements) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowseActivity.class);
        // Gson fills only width, height and type of the template: 720 by 1280, type 0.
        intent.putExtra("template", new Gson().fromJson("{\"width\":720,\"height\":1280,\"type\":0}", Template.class));
        intent.putParcelableArrayListExtra("element", elements);
        // setup() runs create, start, resume and visible, so the tiles exist and are laid out with
        // sizes when the test reads them.
        return Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
    }

    /**
     * Reads the tv_name label of tile i, one child of ll_element being added per element.
     */
    private static String tileName(LinearLayout tiles, int i) {
        return ((TextView) tiles.getChildAt(i).findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void aTextTileTakesTheSubmittedText() {
        // Type 1 is a text slot with default text Hello, and type 0 a picture slot, as the tile
        // names checked below show.
        ArrayList<TemplateElement> elements = TemplateElement.Companion.fromJson(
                "[{\"type\":1,\"width\":600,\"height\":120,\"text\":\"Hello\"},{\"type\":0,\"width\":360,\"height\":720}]");
        BrowseActivity activity = browse(elements);
        LinearLayout tiles = activity.findViewById(R.id.ll_element);
        assertEquals(2, tiles.getChildCount());
        assertEquals("文字", tileName(tiles, 0));
        assertEquals("图片", tileName(tiles, 1));
        View textTile = tiles.getChildAt(0).findViewById(R.id.rl_item);
        View pictureTile = tiles.getChildAt(1).findViewById(R.id.rl_item);
        // The picture tile keeps its element's 360:720 shape, so its width is half its height. The
        // text tile is three quarters as wide as it is tall, whatever its 600 by 120 element says;
        // a height of 200 would give 150 with integer division.
        assertEquals(textTile.getHeight() * 3 / 4, textTile.getWidth());
        assertEquals(pictureTile.getHeight() / 2, pictureTile.getWidth());

        // The dialog opens prefilled with the element's current text.
        textTile.performClick();
        InputTextDialog dialog = (InputTextDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hello", dialog.getEditText().getText().toString());
        dialog.getEditText().setText("Happy day");
        dialog.findViewById(R.id.tv_ok).performClick();
        // The check reads the test's own list, so it holds only if the activity edits the element
        // objects it was handed.
        assertEquals("Happy day", elements.get(0).getEdittext());
        assertEquals("Happy day", tileName(tiles, 0));
        // Once text is set, the tile hides its iv_img view.
        assertEquals(View.GONE, tiles.getChildAt(0).findViewById(R.id.iv_img).getVisibility());

        // empty input leaves the slot as it was
        textTile.performClick();
        dialog = (InputTextDialog) ShadowDialog.getLatestDialog();
        assertEquals("Happy day", dialog.getEditText().getText().toString());
        // Whitespace alone counts as empty: two spaces are rejected, and both the element and the
        // tile label keep the previous text.
        dialog.getEditText().setText("  ");
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals("Happy day", elements.get(0).getEdittext());
        assertEquals("Happy day", tileName(tiles, 0));
    }

    @Test
    public void aPhotoIsPickedCroppedToTheSlotAndStored() throws Exception {
        // Two pictures of different sizes, listed in the store so that newest comes last.
        String older = picture("older.jpg", 1000, 800);
        String newest = picture("newest.jpg", 800, 600);
        // Three rows go into the store, but the grid below counts 2, so the wall leaves out the
        // CCDownload row.
        mediaStore(older, "/sdcard/CCDownload/x.jpg", newest);
        ArrayList<TemplateElement> elements = TemplateElement.Companion.fromJson("[{\"type\":0,\"width\":360,\"height\":720}]");
        BrowseActivity browse = browse(elements);
        LinearLayout tiles = browse.findViewById(R.id.ll_element);

        tiles.getChildAt(0).findViewById(R.id.rl_item).performClick();
        ShadowActivity.IntentForResult toWall = shadowOf(browse).getNextStartedActivityForResult();
        assertEquals(PhotoWallActivity.class.getName(), toWall.intent.getComponent().getClassName());
        PhotoWallActivity wall = Robolectric.buildActivity(PhotoWallActivity.class, toWall.intent).setup().get();
        GridView grid = wall.findViewById(R.id.photo_wall_grid);
        assertEquals(2, grid.getAdapter().getCount());
        // Item 0 yields the newest path, so the wall shows the last store row first.
        grid.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(wall).getResultCode());
        assertEquals(newest, shadowOf(wall).getResultIntent().getStringExtra("path"));

        // Robolectric does not pass results between activities by itself. receiveResult hands the
        // wall's result intent to browse, which is expected to start the crop next.
        shadowOf(browse).receiveResult(toWall.intent, Activity.RESULT_OK, shadowOf(wall).getResultIntent());
        ShadowActivity.IntentForResult toCrop = shadowOf(browse).getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), toCrop.intent.getComponent().getClassName());
        // The crop is sized by the slot element, 360 by 720, not by the 800 by 600 picture.
        assertEquals(360, toCrop.intent.getIntExtra("width", 0));
        assertEquals(720, toCrop.intent.getIntExtra("height", 0));
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, toCrop.intent).setup().get();
        // tv_edit confirms the crop. The result must lie under the picground folder and decode to
        // exactly the slot's size.
        crop.findViewById(R.id.tv_edit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String cropped = shadowOf(crop).getResultIntent().getStringExtra("path");
        assertTrue(cropped.startsWith(FileUtils.getpicgroundPath()));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header size into outWidth and outHeight, without
        // allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cropped, bounds);
        assertEquals(360, bounds.outWidth);
        assertEquals(720, bounds.outHeight);

        shadowOf(browse).receiveResult(toCrop.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        assertEquals(cropped, elements.get(0).getPicpath());
        ImageView shown = tiles.getChildAt(0).findViewById(R.id.iv_pic);
        // The tile image loads asynchronously, so the test idles until iv_pic has a drawable
        // instead of asserting at once.
        TestBackend.idleUntil(() -> shown.getDrawable() != null);
    }

    @Test
    public void aTooSmallPictureIsNotCropped() throws Exception {
        // 300 by 200 is smaller than the 360 by 720 slot on both sides.
        String small = picture("small.jpg", 300, 200);
        BrowseActivity browse = browse(TemplateElement.Companion.fromJson("[{\"type\":0,\"width\":360,\"height\":720}]"));
        LinearLayout tiles = browse.findViewById(R.id.ll_element);
        tiles.getChildAt(0).findViewById(R.id.rl_item).performClick();
        ShadowActivity.IntentForResult toWall = shadowOf(browse).getNextStartedActivityForResult();

        // Feeds a wall result directly without running the wall, as if the small picture had been
        // picked.
        shadowOf(browse).receiveResult(toWall.intent, Activity.RESULT_OK, new Intent().putExtra("path", small));

        // No crop screen starts; a can_not_crop toast is shown instead.
        assertNull(shadowOf(browse).getNextStartedActivityForResult());
        assertEquals(browse.getString(R.string.can_not_crop), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCropThatCannotBeSavedSaysSoAndCloses() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
                .putExtra("path", picture("photo.jpg", 800, 600)).putExtra("width", 360).putExtra("height", 720);
        // The crop folder path with the slash after pic removed, so a plain file can take the
        // folder's own name.
        File folder = new File(FileUtils.getpicgroundPath().replace("pic/", "pic"));
        // Deletes any existing crop folder first, since a folder already present would let the
        // save succeed.
        FileUtils.deleteFile(folder.getPath());
        Files.write(folder.toPath(), new byte[1]); // a file where the crop folder goes
        try {
            CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
            crop.findViewById(R.id.tv_edit).performClick();
            // The expected failure toast text; the activity must also finish itself.
            assertEquals("截图失败", ShadowToast.getTextOfLatestToast());
            assertTrue(crop.isFinishing());
        } finally {
            // Removes the blocking file in finally, so later tests can create the crop folder even
            // if an assertion failed.
            folder.delete();
        }
    }
}
