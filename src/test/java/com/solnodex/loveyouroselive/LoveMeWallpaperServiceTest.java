/*
 * Robolectric tests of the live wallpaper service running on the GLWallpaperService replacement,
 * whose GL thread renders while the surface is sized and visible. The first test sleeps to let
 * that thread draw, hides the engine before reading MyEngine's positions, clicked and type arrays
 * by reflection, and checks that items fall, that a preview engine leaves them alone and that a
 * tap hits a rose. The second checks, from AdController's log, that a boot broadcast loads the
 * boot section's notification.
 */
package com.solnodex.loveyouroselive;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoveMeWallpaperServiceTest {

    /** The README's start: the service as Android makes it, a 480x800 surface, frames, a preview, then a tap. */
    @Test
    public void startsAnimatesAndTakesATapOnTheGlThread() throws Exception {
        LoveMeWallpaperService service = Robolectric.setupService(LoveMeWallpaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
        // A zero bit means the engine takes touch events.
        assertEquals("touch events enabled", 0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        engine.onVisibilityChanged(true);
        Thread.sleep(500);
        // Hiding the engine stops the drawing, so the positions stay still while they are read.
        engine.onVisibilityChanged(false);
        Thread.sleep(300);
        MyEngine homeItems = ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "renderer"), "myEngine");
        // Cloned because the field is the live array that later frames change.
        float[] before = ((float[]) ReflectionHelpers.getField(homeItems, "positions")).clone();
        // Three floats per item, with x at index 0 and y at index 1, so 16 items give 48 floats.
        assertEquals("16 items by default", 48, before.length);
        engine.onVisibilityChanged(true);
        Thread.sleep(500);
        engine.onVisibilityChanged(false);
        Thread.sleep(300);
        float[] after = ReflectionHelpers.getField(homeItems, "positions");
        for (int i = 1; i < after.length; i += 3) {
            // Each y either fell, or the item respawned: it was below 60 and is now above 700.
            assertTrue("item falls or respawns above the top", after[i] < before[i] || (before[i] < 60 && after[i] > 700));
        }

        WallpaperService.Engine preview = service.onCreateEngine();
        preview.onSurfaceCreated(preview.getSurfaceHolder());
        preview.onSurfaceChanged(preview.getSurfaceHolder(), PixelFormat.RGBA_8888, 240, 400);
        preview.onVisibilityChanged(true);
        Thread.sleep(300);
        preview.onDestroy();
        // The preview engine ran frames of its own, yet the home engine's items are unchanged.
        assertArrayEquals("a preview leaves the home items as they were", after, ReflectionHelpers.getField(homeItems, "positions"), 0);

        float x = after[0], y = after[1];
        // y is flipped to screen coordinates as 800 - y.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 800 - y, 0));
        // The engine is hidden, but the GL thread still wakes for queued events, so the wait gives
        // the tap time to be handled.
        Thread.sleep(300);
        boolean[] clicked = ReflectionHelpers.getField(homeItems, "clicked");
        short[] type = ReflectionHelpers.getField(homeItems, "type");
        int hit = -1;
        for (int i = 0; i < clicked.length; i++) if (clicked[i]) hit = i;
        // Type 0 is a rose.
        assertTrue("a rose is hit", hit >= 0 && type[hit] == 0);
        assertEquals(x, after[hit * 3], 50);
        engine.onDestroy();
    }

    @Test
    public void bootBroadcastLoadsTheBootSectionNotification() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Running the main looper idle delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        String asked = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdController")) asked += item.msg + "\n";
        assertTrue(asked, asked.contains("loadNotification for section YOUR_BOOT_SECTION_ID"));
    }
}
