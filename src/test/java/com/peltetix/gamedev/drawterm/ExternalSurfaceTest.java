/*
 * Checks how the activity shows its surface on another display when asked through
 * gameShowOnDisplay. Each test starts with one external display of 1920x1080 pixels; show posts
 * work, idles the looper, and takes the latest dialog as the presentation. The tests follow the
 * fitted size of the SurfaceView, whether the old presentation is kept or dismissed, and how
 * gameSurface and gameSurfaceSerial change as the surface callbacks fire or the presentation goes
 * away.
 */
package com.peltetix.gamedev.drawterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Presentation;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

// The external surface on a presentation display, as the native side asks for it.
@RunWith(RobolectricTestRunner.class)
public class ExternalSurfaceTest {
  /**
   * Launched afresh before every test.
   */
  private MainActivity activity;
  /**
   * Id of the external display added in launch.
   */
  private int display;

  @Before
  public void launch() {
    activity = LaunchTest.launch().get();
    display = DisplaysTest.addExternal("w960dp-h540dp-xhdpi");
  }

  private Presentation show(int id, int width, int height) {
    activity.gameShowOnDisplay(id, width, height);
    ShadowLooper.idleMainLooper();
    // If no new dialog was shown, this is still the older one, which the fallback tests rely on.
    return (Presentation) ShadowDialog.getLatestDialog();
  }

  private static SurfaceView surfaceView(Dialog presentation) {
    ViewGroup content = presentation.findViewById(android.R.id.content);
    // Expects content to hold a container whose first child is the SurfaceView.
    return (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  private static void assertSize(int width, int height, Dialog presentation) {
    ViewGroup.LayoutParams params = surfaceView(presentation).getLayoutParams();
    assertEquals(width, params.width);
    assertEquals(height, params.height);
  }

  @Test
  public void surfaceIsShownFittedAndFollowsItsCallbacks() {
    Presentation presentation = show(display, 640, 480);
    assertTrue(presentation.isShowing());
    assertEquals(display, presentation.getDisplay().getDisplayId());
    // 640x480 fitted into 1920x1080 keeps its 4:3 ratio: height is the limit at 1080, and width
    // becomes 1080 * 640 / 480 = 1440.
    assertSize(1440, 1080, presentation);

    Surface surface = new Surface(new SurfaceTexture(0));
    // A fake holder that hands out a real Surface, so gameSurface can be checked by identity.
    SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
      @Override
      public Surface getSurface() {
        return surface;
      }
    };
    int serial = activity.gameSurfaceSerial();
    // Drives every registered callback through create, change and destroy; with one callback,
    // create and change each bump the serial once.
    for (SurfaceHolder.Callback callback :
        shadowOf(surfaceView(presentation)).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(holder);
      assertSame(surface, activity.gameSurface());
      callback.surfaceChanged(holder, 0, 1440, 1080);
      assertSame(surface, activity.gameSurface());
      assertEquals(serial + 2, activity.gameSurfaceSerial());
      callback.surfaceDestroyed(holder);
    }
    // Destroy clears the surface to null and counts as a third change.
    assertNull(activity.gameSurface());
    assertEquals(serial + 3, activity.gameSurfaceSerial());
  }

  @Test
  public void sameDisplayRefitsAndAnotherReplacesThePresentation() {
    Presentation presentation = show(display, 640, 480);
    int serial = activity.gameSurfaceSerial();
    // The same display keeps the same presentation; 0x0 fills the display at 1920x1080, and a
    // refit alone leaves the surface serial as it was.
    assertSame(presentation, show(display, 0, 0));
    assertSize(1920, 1080, presentation);
    assertEquals(serial, activity.gameSurfaceSerial());

    int other = DisplaysTest.addExternal("w640dp-h360dp-mdpi");
    // Another display dismisses the old presentation and shows a new one; a zero width also fills,
    // giving the full 640x360.
    Presentation next = show(other, 0, 480);
    assertNotSame(presentation, next);
    assertFalse(presentation.isShowing());
    assertSize(640, 360, next);
    assertEquals(serial + 1, activity.gameSurfaceSerial());
  }

  @Test
  public void zeroUnknownOrRemovedDisplayFallsBackToTheHandheld() {
    Presentation presentation = show(display, 640, 480);
    int serial = activity.gameSurfaceSerial();
    // Display 0, the default display, dismisses the presentation and bumps the serial once.
    show(0, 0, 0);
    assertFalse(presentation.isShowing());
    assertEquals(serial + 1, activity.gameSurfaceSerial());

    // An id with no display shows no new dialog, so the latest is still the dismissed one; the
    // surface is null and the serial bumps once more.
    assertSame(presentation, show(12345, 640, 480));
    assertNull(activity.gameSurface());
    assertEquals(serial + 2, activity.gameSurfaceSerial());

    // Showing again and then removing the display, which dismisses the presentation, account for
    // the last two steps up to serial + 4.
    presentation = show(display, 640, 480);
    ShadowDisplayManager.removeDisplay(display);
    ShadowLooper.idleMainLooper();
    assertFalse(presentation.isShowing());
    assertEquals(serial + 4, activity.gameSurfaceSerial());
  }
}
