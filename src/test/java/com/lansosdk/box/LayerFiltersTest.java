/*
 * Exercises image work on the host under Robolectric in four areas. A bitmap runs through a list
 * of GPUImage filters while a listener collects the frames. Layers are sized when a source is
 * larger than the pad. A texture layer shares its input or output with up to three sub-layers. An
 * alpha animation is sampled at chosen times. The filter runs finish asynchronously, so a latch
 * released by the completion listener bounds each wait.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A bitmap through filters (BitmapGetFilters), a texture layer's sub-layers and the alpha animation. */
@RunWith(RobolectricTestRunner.class)
public class LayerFiltersTest {

    /** Runs the filters; returns the out-frames, or null if it did not complete within 10 s. */
    private static List<Bitmap> run(ArrayList<GPUImageFilter> filters) throws InterruptedException {
        Bitmap source = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        BitmapGetFilters getter = new BitmapGetFilters(RuntimeEnvironment.getApplication(), source, filters);
        List<Bitmap> frames = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        getter.setDrawpadOutFrameListener((g, bitmap) -> frames.add((Bitmap) bitmap));
        getter.setGetFiltersCompletedListener(g -> done.countDown());
        assertTrue(getter.start());
        // A timeout returns null rather than a partial list, so a caller can tell a hang from an
        // empty result with assertNotNull.
        return done.await(10, TimeUnit.SECONDS) ? frames : null;
    }

    @Test
    public void bitmapThroughEachFilter() throws InterruptedException {
        ArrayList<GPUImageFilter> filters = new ArrayList<>();
        filters.add(new GPUImageSepiaToneFilter());
        filters.add(new GPUImageGrayscaleFilter());
        List<Bitmap> frames = run(filters);
        assertNotNull(frames);
        // At least one frame per filter is required, and more are allowed, so this is only a lower
        // bound.
        assertTrue(frames.size() >= filters.size());
        for (Bitmap frame : frames) {
            // Frames come out at GlUtils.alignSize of each source side rather than at the raw 100
            // and 50.
            assertEquals(GlUtils.alignSize(100), frame.getWidth());
            assertEquals(GlUtils.alignSize(50), frame.getHeight());
        }
        // No filter: completes straight away.
        assertNotNull(run(new ArrayList<>()));
    }

    @Test
    public void failingOutFrameListenerStillLetsWaitForFinishReturn() throws InterruptedException {
        ArrayList<GPUImageFilter> filters = new ArrayList<>();
        filters.add(new GPUImageSepiaToneFilter());
        BitmapGetFilters getter = new BitmapGetFilters(RuntimeEnvironment.getApplication(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), filters);
        // The listener throws on every frame; the test still requires waitForFinish to return and
        // the getter to stop running.
        getter.setDrawpadOutFrameListener((g, bitmap) -> {
            throw new IllegalStateException("cannot save the frame");
        });
        assertTrue(getter.start());
        Thread waiter = new Thread(getter::waitForFinish);
        // A daemon waiter means a hang fails the test after 10 s instead of keeping the JVM alive.
        waiter.setDaemon(true);
        waiter.start();
        waiter.join(10000);
        assertFalse(waiter.isAlive());
        assertFalse(getter.isRunning());
    }

    @Test
    public void largeSourcesFitInsideThePad() {
        // 4:3 on a 16:9 pad: the height limits.
        BitmapLayer bitmap = new BitmapLayer(Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888), 1280, 720,
                null, DrawPadUpdateMode.AUTO_FLUSH);
        bitmap.initFilters();
        // Fitting 1600x1200 into 1280x720 uses the smaller of 1280/1600 = 0.8 and 720/1200 = 0.6.
        // That scale of 0.6 gives 960x720.
        assertEquals(960, bitmap.getLayerWidth());
        assertEquals(720, bitmap.getLayerHeight());
        // The texture layer gets the same source and pad sizes and is expected to fit them the
        // same way.
        TextureLayer texture = new TextureLayer(7, 1600, 1200, 1280, 720, null, DrawPadUpdateMode.AUTO_FLUSH);
        texture.initFilters();
        assertEquals(960, texture.getLayerWidth());
        assertEquals(960, Layer.getInsideWidth(1280, 720, 1600, 1200), 0);
        // Neither side of the 300x400 source exceeds the 720x1280 view, so the height stays 400
        // and is not scaled up.
        assertEquals(720, Layer.getInsideHeight(1280, 720, 1600, 1200), 0);
        // A portrait source smaller than the view keeps its size.
        assertEquals(400, Layer.getInsideHeight(720, 1280, 300, 400), 0);
    }

    @Test
    public void textureLayerFeedsItsSubLayers() {
        TextureLayer layer = new TextureLayer(7, 1920, 1080, 1280, 720, new GPUImageFilter(),
                DrawPadUpdateMode.AUTO_FLUSH);
        // Until initFilters has set the layer up, a sub-layer request returns null.
        assertNull(layer.addSubLayer()); // not before initFilters
        layer.initFilters();
        assertEquals(1280, layer.getLayerWidth());
        assertEquals(720, layer.getLayerHeight());

        // This adds a plain sub-layer and one that uses the main filter's output; the third call
        // fills the last of the three slots.
        SubLayer raw = layer.addSubLayer();
        SubLayer filtered = layer.addSubLayerUseMainFilter(true);
        SubLayer third = layer.addSubLayer();
        assertNull(layer.addSubLayer()); // three at most
        assertEquals(1280, raw.getLayerWidth());
        // A second initFilters keeps the three sub-layers, so another add is still refused.
        layer.initFilters(); // again: the sub-layers and the size stay
        assertNull(layer.addSubLayer());
        // The 1920x1080 source is 16:9 like the 1280x720 pad, so it fits exactly and the x scale
        // equals the pad width.
        assertEquals(1280, layer.getScaleX(), 0);

        // After one animation pass, the raw sub-layer draws input texture 7 and the filtered
        // sub-layer shares the layer's own texture. That texture is the filter output, so it
        // differs from 7.
        layer.runAnimations();
        assertEquals(7, raw.getTextureId());
        assertEquals(layer.getTextureId(), filtered.getTextureId());
        assertNotEquals(7, layer.getTextureId());

        // Removing one sub-layer frees one slot, and removeAllSubLayer frees all three.
        layer.removeSubLayer(third);
        assertNotNull(layer.addSubLayer());
        layer.removeAllSubLayer();
        for (int i = 0; i < 3; i++) {
            assertNotNull(layer.addSubLayer());
        }
        layer.release();
    }

    @Test
    public void alphaAnimationOverItsSpan() {
        TextureLayer layer = new TextureLayer(7, 640, 360, 640, 360, null, DrawPadUpdateMode.AUTO_FLUSH);
        layer.initFilters();
        // The expected values put the span from 1 s to 3 s. Before it alpha stays 1, at 1 s it is
        // 0, at 2 s (halfway) it is 0.5, and from 3 s on it is 1.
        layer.addAnimation(new AlphaAnimation(1000000, 2000000, 0f, 1f));
        long[] times = {500000, 1000000, 2000000, 3000000, 3040000, 3100000};
        float[] alphas = {1f, 0f, 0.5f, 1f, 1f, 1f};
        for (int i = 0; i < times.length; i++) {
            if (i == 5) {
                layer.setAlphaPercent(0.25f); // after the span the animation leaves alpha alone
                alphas[5] = 0.25f;
            }
            layer.setTimestamp(times[i]);
            layer.runAnimations();
            // The current alpha is read by reflection from the layer's effects object.
            assertEquals("at " + times[i], alphas[i], (float) ReflectionHelpers.getField(layer.effects, "alpha"), 1e-4f);
        }
    }
}
