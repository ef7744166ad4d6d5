/*
 * Robolectric tests that drive GlRenderer and MyEngine through a GL10 proxy. The proxy records
 * each glPushMatrix as a new {x, y, scale} entry, which the following glTranslatef and glScalef
 * fill in, so a frame reads as a list of placed items with the background first. A shadow of
 * GLUtils.texImage2D logs each uploaded bitmap's description and size, which shows which
 * background picture was chosen. Settings are written to the default shared preferences before
 * start builds a fresh renderer, so each start reads them anew. In the entries, scale 48 marks a
 * rose, 14 a leaf, and 80 up to 152 a rising caption.
 */
package com.solnodex.loveyouroselive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLUtils;
import android.preference.PreferenceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlRendererTest.RecordingGLUtils.class)
public class GlRendererTest {

    /** Records what each texture upload was given. */
    @Implements(GLUtils.class)
    public static class RecordingGLUtils {
        /**
         * Static because the shadow has no access to the test instance; clearUploads empties it
         * before each test.
         */
        static final List<String> uploads = new ArrayList<>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // The description comes from Robolectric's bitmap shadow, for example "Bitmap for
            // file:..." or "... scaled to 480 x 800 with filter true", and the size is appended
            // after it.
            uploads.add(shadowOf(bitmap).getDescription() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /** Each draw of a frame, as {x, y, scale} of its pushed matrix; the first is the background. */
    private final List<float[]> drawn = new ArrayList<>();
    /**
     * Calls returning int give 0 and all others give null. glGenTextures writes nothing, so every
     * texture name stays 0 in these tests.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                // top is the entry of the latest push, so a translate or scale that comes before
                // any push is ignored.
                float[] top = drawn.isEmpty() ? null : drawn.get(drawn.size() - 1);
                switch (method.getName()) {
                    case "glPushMatrix": drawn.add(new float[3]); break;
                    // Only x and y of the translate and x of the scale are kept, so an item's
                    // scale is its x scale.
                    case "glTranslatef": if (top != null) { top[0] = (float) args[0]; top[1] = (float) args[1]; } break;
                    case "glScalef": if (top != null) top[2] = (float) args[0]; break;
                }
                return method.getReturnType() == int.class ? 0 : null;
            });

    @Before
    public void clearUploads() {
        RecordingGLUtils.uploads.clear();
    }

    /**
     * Runs the callbacks in the order a new surface gets them, created and then changed, so the
     * renderer knows its size before the first frame.
     */
    private GlRenderer start(int width, int height) {
        GlRenderer renderer = new GlRenderer(context);
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, width, height);
        return renderer;
    }

    private List<float[]> frame(GlRenderer renderer) {
        drawn.clear();
        renderer.onDrawFrame(gl);
        // Copied because drawn is cleared by the next frame.
        return new ArrayList<>(drawn);
    }

    private static int countScaled(List<float[]> frame, float scale) {
        int n = 0;
        // Exact equality works because the scales compared are whole values that the proxy passes
        // through unchanged.
        for (float[] d : frame) if (d[2] == scale) n++;
        return n;
    }

    /**
     * Reaches the named Square through the renderer's myEngine field and reads the last text drawn
     * on its caption canvas from ShadowCanvas's history.
     */
    private static String caption(GlRenderer renderer, String which) {
        Square square = ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "myEngine"), which);
        ShadowCanvas canvas = shadowOf((Canvas) ReflectionHelpers.getField(square, "textCanvas"));
        return canvas.getDrawnTextEvent(canvas.getTextHistoryCount() - 1).text;
    }

    private void set(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        // commit writes synchronously, so the next start sees the value.
        editor.commit();
    }

    @Test
    public void settingsGiveDefaultsCapsCaptionsAndTouchOff() {
        GlRenderer renderer = start(480, 800);
        assertEquals("background and 16 items", 17, frame(renderer).size());
        assertEquals(100L, (long) ReflectionHelpers.getStaticField(MyEngine.class, "targetFrameInterval"));
        assertEquals("Love Me", caption(renderer, "loveme"));
        assertEquals("Love Me Not!", caption(renderer, "lovemenot"));

        set("numberOfCubes", 100);
        set("speed", 100);
        set("text", true);
        set("text1", "Hi");
        set("text2", "Bye");
        set("touch", false);
        renderer = start(480, 800);
        List<float[]> first = frame(renderer);
        // The 100 items asked for are capped, giving 60 items plus the background.
        assertEquals("capped at 60 items", 61, first.size());
        // Speed 100 is capped at 60 frames a second, and 1000 / 60 gives 16 ms by integer
        // division.
        assertEquals("capped at 60 frames a second", 16L, (long) ReflectionHelpers.getStaticField(MyEngine.class, "targetFrameInterval"));
        assertEquals("Hi", caption(renderer, "loveme"));
        assertEquals("Bye", caption(renderer, "lovemenot"));
        // Taps every rose. The proxy's y counts from the bottom while touchDown takes y from the
        // top, so the test passes 800 - y; with touch off, all 20 roses still draw at 48.
        for (float[] d : first) if (d[2] == 48) renderer.touchDown((int) d[0], 800 - (int) d[1]);
        assertEquals("touch off: no rose hit", 20, countScaled(frame(renderer), 48));
    }

    @Test
    public void tappedRoseBecomesARisingGrowingCaptionThenVanishes() {
        set("numberOfCubes", 60);
        set("speed", 60);
        GlRenderer renderer = start(480, 800);
        float[] rose = null;
        // Takes the last rose whose y lies between 150 and 750.
        for (float[] d : frame(renderer)) if (d[2] == 48 && d[1] > 150 && d[1] < 750) rose = d;
        renderer.touchDown((int) rose[0], 800 - (int) rose[1]);
        renderer.touchUp((int) rose[0], 800 - (int) rose[1]);
        float[] caption = null;
        List<float[]> next = frame(renderer);
        for (float[] d : next) if (d[2] == 80) caption = d;
        assertNotNull("the caption starts at textScale 80", caption);
        // The caption appears within 50 px of the rose's x, and the other 19 roses stay roses.
        assertEquals(rose[0], caption[0], 50);
        assertEquals(19, countScaled(next, 48));
        float y = caption[1];
        // Each frame the caption grows by 8 and rises by 3: scale 88, 96, ... up to 152, with y
        // going up 3 per frame.
        for (int size = 88; size < 160; size += 8) {
            float[] now = null;
            // The caption is found by matching its x, which stays fixed while it rises.
            for (float[] d : frame(renderer)) if (d[0] == caption[0]) now = d;
            assertEquals(size, now[2], 0);
            assertEquals(y += 3, now[1], 0.01);
        }
        // The next step would reach 160, and the caption is gone: no entry keeps its x.
        for (float[] d : frame(renderer)) assertNotEquals("gone at maxMovement 160", caption[0], d[0], 0);
    }

    @Test
    public void leavesAreNeverHitAndRespawnClearsTheClick() {
        MyEngine engine = new MyEngine();
        engine.initialize(3);
        engine.setRandom(480, 40, 12.0f);
        engine.setDim(480, 800);
        engine.setFPS(1000);
        drawn.clear();
        engine.render(gl);
        // Entries 2 and 3 are the two leaves. checkTouch takes the drawn coordinates as they are,
        // with no 800 - y flip.
        for (int i = 2; i < 4; i++) engine.checkTouch((int) drawn.get(i)[0], (int) drawn.get(i)[1]);
        // Entry 1 is the only rose.
        engine.checkTouch((int) drawn.get(1)[0], (int) drawn.get(1)[1]);
        drawn.clear();
        engine.render(gl);
        assertEquals("both leaves still fall", 2, countScaled(drawn, 14));
        assertEquals("the rose is a caption", 80, drawn.get(1)[2], 0);
        // Renders up to 60 more frames until entry 1 is drawn as a rose again.
        for (int frame = 0; frame < 60 && drawn.get(1)[2] != 48; frame++) {
            drawn.clear();
            engine.render(gl);
        }
        assertEquals("respawned as a rose", 48, drawn.get(1)[2], 0);
        assertEquals("20 px above the top", 60, drawn.get(1)[1], 0);
    }

    @Test
    public void backgroundFollowsOrientationAndTheUsersFile() {
        GlRenderer renderer = start(480, 800);
        // A portrait surface of 480x800 uploads drawable/tangled, and a landscape surface of
        // 800x480 uploads drawable/allfons.
        assertTrue(last(), last().contains("drawable/tangled"));
        renderer.onSurfaceChanged(gl, 800, 480);
        assertTrue(last(), last().contains("drawable/allfons"));

        set("usebg", true);
        set("get1", "src/main/res/drawable/rose.png");
        renderer = start(480, 800);
        // With usebg on and a readable file, the picture is scaled to the surface size.
        assertTrue(last(), last().endsWith(" scaled to 480 x 800 with filter true 480x800"));

        set("get1", "/no/such/picture.png");
        renderer = start(480, 800);
        // An unreadable path falls back to the default picture for each orientation.
        assertTrue(last(), last().contains("drawable/tangled"));
        renderer.onSurfaceChanged(gl, 800, 480);
        assertTrue(last(), last().contains("drawable/allfons"));

        // loadGLTextureBgString uploads the file at its own 64x64 size, without scaling.
        new MyEngine().loadGLTextureBgString(gl, context, "src/main/res/drawable/ptt1.png");
        assertEquals("Bitmap for file:src/main/res/drawable/ptt1.png 64x64", last());
    }

    private static String last() {
        return RecordingGLUtils.uploads.get(RecordingGLUtils.uploads.size() - 1);
    }
}
