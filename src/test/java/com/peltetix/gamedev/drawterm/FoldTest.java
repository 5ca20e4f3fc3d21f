/*
 * Feeds fake window layouts to the activity through a replaced WindowInfoTracker and reads back
 * the six ints of gameFoldState and the serial that counts its updates. The tracker is swapped
 * before launch, so the activity collects this test's flow; the tests then push layouts with
 * setValue and check which feature is taken, that the state handed out is a copy, and that updates
 * stop after the activity stops.
 */
package com.peltetix.gamedev.drawterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Rect;

import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import java.util.Arrays;
import java.util.Collections;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The fold state that WindowInfoTracker reports, as the native side reads it.
@RunWith(RobolectricTestRunner.class)
public class FoldTest {
  /**
   * Starts with no features; setValue replaces the current layout, and the activity sees it
   * without any looper step.
   */
  private final MutableStateFlow<WindowLayoutInfo> layouts =
      StateFlowKt.MutableStateFlow(new WindowLayoutInfo(Collections.emptyList()));
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void launch() {
    // Must be installed before launch so the activity collects this flow rather than a real one.
    WindowInfoTracker.Companion.overrideDecorator(tracker -> new WindowInfoTracker() {
      @Override
      public Flow<WindowLayoutInfo> windowLayoutInfo(Activity a) {
        return layouts;
      }
    });
    controller = LaunchTest.launch();
    activity = controller.get();
  }

  @After
  public void reset() {
    // The override is process-wide, so it is cleared to keep it out of other tests.
    WindowInfoTracker.Companion.reset();
  }

  /**
   * Occlusion is fixed at NONE; only bounds, state, separation and orientation vary.
   */
  private static FoldingFeature hinge(Rect bounds, FoldingFeature.State state, boolean separating,
      FoldingFeature.Orientation orientation) {
    return new FoldingFeature() {
      @Override public Rect getBounds() { return bounds; }
      @Override public boolean isSeparating() { return separating; }
      @Override public OcclusionType getOcclusionType() { return OcclusionType.NONE; }
      @Override public Orientation getOrientation() { return orientation; }
      @Override public State getState() { return state; }
    };
  }

  private void publish(DisplayFeature... features) {
    layouts.setValue(new WindowLayoutInfo(Arrays.asList(features)));
  }

  @Test
  public void halfOpenedSeparatingVerticalHingeIsPublished() {
    int serial = activity.gameFoldSerial();
    publish(hinge(new Rect(900, 0, 940, 1800), FoldingFeature.State.HALF_OPENED, true,
        FoldingFeature.Orientation.VERTICAL));
    // Six ints: 1 for a fold found, 28672 for this half-opened, separating, vertical hinge, then
    // left, top, width and height, with width 940 - 900 = 40 and height 1800.
    assertArrayEquals(new int[] { 1, 28672, 900, 0, 40, 1800 }, activity.gameFoldState());
    assertEquals(serial + 1, activity.gameFoldSerial());
  }

  @Test
  public void onlyTheFirstFoldingFeatureCountsAndNoneGivesZeros() {
    DisplayFeature cutout = () -> new Rect(0, 0, 10, 10);
    publish(cutout, hinge(new Rect(0, 500, 1000, 520), FoldingFeature.State.FLAT, false,
        FoldingFeature.Orientation.HORIZONTAL),
        hinge(new Rect(1, 2, 3, 4), FoldingFeature.State.HALF_OPENED, true,
            FoldingFeature.Orientation.VERTICAL));
    // The cutout is no FoldingFeature and is skipped; the first hinge wins, flat, not separating
    // and horizontal giving 0, and bounds 0,500 to 1000,520 give 0, 500, 1000, 20.
    assertArrayEquals(new int[] { 1, 0, 0, 500, 1000, 20 }, activity.gameFoldState());

    publish(cutout);
    // With no folding feature all six ints are zero.
    assertArrayEquals(new int[6], activity.gameFoldState());
  }

  @Test
  public void stateIsACopyAndNoUpdateArrivesAfterStop() {
    // Writing into the returned array leaves the stored state at zero.
    activity.gameFoldState()[0] = 7;
    assertEquals(0, activity.gameFoldState()[0]);

    // Once stopped, a published hinge changes neither serial nor state.
    controller.pause().stop();
    int serial = activity.gameFoldSerial();
    publish(hinge(new Rect(1, 2, 3, 4), FoldingFeature.State.FLAT, true,
        FoldingFeature.Orientation.VERTICAL));
    assertEquals(serial, activity.gameFoldSerial());
    assertArrayEquals(new int[6], activity.gameFoldState());
  }
}
