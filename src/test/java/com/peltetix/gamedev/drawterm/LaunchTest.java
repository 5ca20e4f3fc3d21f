/*
 * Starts MainActivity the way a launcher would, and checks that startup loads its libraries in
 * order and shows the SDL surface with the app icon in place; launch is shared by the other tests.
 */
package com.peltetix.gamedev.drawterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The host starts MainActivity from the manifest's launcher entry.
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  /**
   * Resolves the launcher intent against the manifest, then runs the activity through create,
   * start, resume and visible with setup().
   */
  static ActivityController<MainActivity> launch() {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName());
    ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
    // A missing launcher entry leaves resolveActivity returning null, so that case fails here with
    // a NullPointerException.
    assertEquals(MainActivity.class.getName(), launcher.activityInfo.name);
    intent.setClassName(context, launcher.activityInfo.name);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  @Test
  public void launchesWithTheLibrariesAndTheSurface() {
    // nativeCalls is static and keeps calls from earlier tests, so it is cleared first.
    SDLActivity.nativeCalls.clear();
    MainActivity activity = launch().get();

    // Libraries are recorded in the order getLibraries returns them.
    assertEquals(Arrays.asList("library SDL3", "library drawterm_bridge", "library main"),
        SDLActivity.nativeCalls);
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The surface is the first and only child of the content frame.
    SDLSurface surface = (SDLSurface) content.getChildAt(0);
    // Its default focus highlight is off.
    assertFalse(surface.getDefaultFocusHighlightEnabled());
    assertEquals(R.drawable.app_icon, activity.getApplicationInfo().icon);
    assertNotNull(activity.getDrawable(R.drawable.app_icon));
  }
}
