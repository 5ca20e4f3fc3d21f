/*
 * Checks the int array the activity builds for external displays, the serial that counts rebuilds
 * of that array, and that nothing is counted once the activity is destroyed. Display changes
 * arrive through callbacks on the main looper, so each step idles the looper before reading.
 */
package com.peltetix.gamedev.drawterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

// The presentation displays, four ints each, rebuilt on every change.
@RunWith(RobolectricTestRunner.class)
public class DisplaysTest {
  /**
   * Idles the main looper so the display callbacks run before the caller reads the array.
   */
  static int addExternal(String qualifiers) {
    int id = ShadowDisplayManager.addDisplay(qualifiers, Display.TYPE_EXTERNAL);
    ShadowLooper.idleMainLooper();
    return id;
  }

  @Test
  public void presentationDisplaysAreListed() {
    MainActivity activity = LaunchTest.launch().get();
    int serial = activity.gameDisplaySerial();
    int first = addExternal("w960dp-h540dp-xhdpi");
    int second = addExternal("w640dp-h360dp-mdpi");
    // Each display is id, width and height in pixels, then density in dpi: 960dp at xhdpi (scale
    // 2) gives 1920x1080 at 320, and 640dp at mdpi (scale 1) gives 640x360 at 160.
    assertArrayEquals(new int[] { first, 1920, 1080, 320, second, 640, 360, 160 },
        activity.gameDisplays());
    // Each added display rebuilds the list once, so two additions give serial + 2.
    assertEquals(serial + 2, activity.gameDisplaySerial());
  }

  @Test
  public void otherDisplaysAreLeftOutAndChangesRebuildTheList() {
    ActivityController<MainActivity> controller = LaunchTest.launch();
    MainActivity activity = controller.get();
    // Added with no display type, so the list leaves it out.
    ShadowDisplayManager.addDisplay("w400dp-h300dp-mdpi");
    ShadowLooper.idleMainLooper();
    assertArrayEquals(new int[0], activity.gameDisplays());

    int id = addExternal("w960dp-h540dp-xhdpi");
    // Writing into the returned array leaves the activity's list unchanged, so the next call still
    // returns the id.
    activity.gameDisplays()[0] = -1;
    assertEquals(id, activity.gameDisplays()[0]);
    int serial = activity.gameDisplaySerial();
    ShadowDisplayManager.changeDisplay(id, "w640dp-h360dp-mdpi");
    ShadowLooper.idleMainLooper();
    assertArrayEquals(new int[] { id, 640, 360, 160 }, activity.gameDisplays());
    ShadowDisplayManager.removeDisplay(id);
    ShadowLooper.idleMainLooper();
    assertArrayEquals(new int[0], activity.gameDisplays());
    // The change and the removal each rebuild once.
    assertEquals(serial + 2, activity.gameDisplaySerial());

    // After destroy a new display no longer bumps the serial.
    controller.pause().stop().destroy();
    serial = activity.gameDisplaySerial();
    addExternal("w960dp-h540dp-xhdpi");
    assertEquals(serial, activity.gameDisplaySerial());
  }
}
