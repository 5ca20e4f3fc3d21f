package com.peltetix.gamedev.drawterm;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.window.OnBackInvokedDispatcher;

import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import java.util.concurrent.atomic.AtomicInteger;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

// MainActivity - thin subclass of SDLActivity that exposes the fold state,
// the presentation displays and the software keyboard's height to the
// native side, always as defensive copies of plain int arrays.
public final class MainActivity extends SDLActivity {

  @Override
  protected String[] getLibraries() {
    // Loaded in the order listed.
    return new String[] { "SDL3", "drawterm_bridge", "main" };
  }

  // Turn off the default focus highlight drawn over the surface.
  @Override
  protected SDLSurface createSDLSurface(Context ctx) {
    SDLSurface surface = super.createSDLSurface(ctx);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      ApiModelHelper.setFocusHighlightEnabled(surface, false);
    return surface;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    gameCreateDisplays();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The helper keeps the API 33 reference behind this guard.
      ApiModelHelper.backDispatcher(this).registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT,
          () -> {
            // forward back navigation as a back key press
            onNativeKeyDown(KeyEvent.KEYCODE_BACK);
            onNativeKeyUp(KeyEvent.KEYCODE_BACK);
          });
    }
  }

  ////////////////////////////////////////////////////////////
  // start - the software keyboard's height over the surface, measured by
  // the probe popup below on releases before API 30; -1 until measured.
  public static volatile int gameImeBottom = -1;
  private PopupWindow gameImeProbe;
  // end
  ////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////
  // start - fold awareness through androidx WindowInfoTracker.
  // The listener writes the state first, then bumps the serial.
  private WindowInfoTrackerCallbackAdapter gameFoldTracker;
  private final AtomicInteger gameFoldChanges = new AtomicInteger();
  /**
   * fold[0] == 0 means no hinge, and the rest of the array is then zeros.
   */
  private volatile int[] gameFold = new int[6];
  private final Consumer<WindowLayoutInfo> gameFoldListener = info -> {
    // Build a fresh array on every change: present flag, state flags,
    // then the hinge bounds (left, top, width, height).
    int[] fold = new int[6];
    // With no folding feature this loop writes nothing, so an all-zero array is published.
    for (DisplayFeature feature : info.getDisplayFeatures()) {
      if (!(feature instanceof FoldingFeature))
        continue;
      FoldingFeature hinge = (FoldingFeature) feature;
      Rect bounds = hinge.getBounds();
      fold[0] = 1;
      // Each flag is its own bit, so they combine; a half-opened, separating, vertical hinge gives
      // 4096 | 8192 | 16384 = 28672.
      fold[1] = hinge.getState() == FoldingFeature.State.HALF_OPENED ? 4096 : 0;
      fold[1] |= hinge.isSeparating() ? 8192 : 0;
      fold[1] |= hinge.getOrientation() == FoldingFeature.Orientation.VERTICAL
          ? 16384
          : 0;
      fold[2] = bounds.left;
      fold[3] = bounds.top;
      fold[4] = bounds.width();
      fold[5] = bounds.height();
      // Only the first folding feature is reported.
      break;
    }
    gameFold = fold;
    // A reader that takes the serial before the state can't miss a change, because a later write
    // shows up as a new serial on its next read.
    gameFoldChanges.incrementAndGet();
  };
  // end
  ////////////////////////////////////////////////////////////

  @Override
  protected void onStart() {
    super.onStart();
    // The adapter is created once and reused. The listener is added in every onStart and removed
    // in onStop, so it is never registered twice.
    if (gameFoldTracker == null)
      gameFoldTracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(this));
    // Runnable::run calls the listener directly on whichever thread delivers the update.
    gameFoldTracker.addWindowLayoutInfoListener(this, Runnable::run, gameFoldListener);
  }

  @Override
  protected void onStop() {
    if (gameFoldTracker != null)
      gameFoldTracker.removeWindowLayoutInfoListener(gameFoldListener);
    super.onStop();
  }

  // Getters for the native side
  public int gameFoldSerial() { return gameFoldChanges.get(); }
  /**
   * The copy means the native caller can't change the array the listener publishes.
   */
  public int[] gameFoldState() { return gameFold.clone(); }

  ////////////////////////////////////////////////////////////
  // start - the presentation display group
  private DisplayManager gameDisplayManager;
  private final AtomicInteger gameDisplayChanges = new AtomicInteger();
  private volatile int[] gameDisplayList = new int[0];
  private final AtomicInteger gameSurfaceChanges = new AtomicInteger();
  private volatile Surface gameExternalSurface;
  private Presentation gamePresentation;
  private int gamePresentationDisplay; // 0 == handheld
  private SurfaceView gameSurfaceView;

  private final DisplayManager.DisplayListener gameDisplayListener = new DisplayManager.DisplayListener() {
    @Override
    public void onDisplayAdded(int displayId) {
      gameRefreshDisplays();
    }

    @Override
    public void onDisplayRemoved(int displayId) {
      // the presentation's display went away: fall back to the handheld
      if (displayId == gamePresentationDisplay)
        gameShowOnDisplay(0, 0, 0);
      gameRefreshDisplays();
    }

    @Override
    public void onDisplayChanged(int displayId) {
      gameRefreshDisplays();
    }
  };

  // Rebuilt on every change: four ints per presentation display -
  // id, physical width, physical height, density dpi.
  private void gameRefreshDisplays() {
    Display[] displays = gameDisplayManager
        .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
    // For example, two presentation displays give 8 ints, and none gives an empty array.
    int[] list = new int[displays.length * 4];
    for (int i = 0; i < displays.length; i++) {
      Display.Mode mode = displays[i].getMode();
      DisplayMetrics dm = new DisplayMetrics();
      displays[i].getRealMetrics(dm);
      int j = i * 4;
      list[j] = displays[i].getDisplayId();
      list[j + 1] = mode.getPhysicalWidth();
      list[j + 2] = mode.getPhysicalHeight();
      list[j + 3] = dm.densityDpi;
    }
    gameDisplayList = list;
    gameDisplayChanges.incrementAndGet();
  }

  private void gameCreateDisplays() {
    gameDisplayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
    // Using the main looper keeps every read and write of gamePresentationDisplay on the UI
    // thread.
    gameDisplayManager.registerDisplayListener(gameDisplayListener,
        new Handler(Looper.getMainLooper()));
    gameRefreshDisplays();
  }

  @Override
  protected void onDestroy() {
    if (gameDisplayManager != null)
      gameDisplayManager.unregisterDisplayListener(gameDisplayListener);
    if (gamePresentation != null)
      gamePresentation.dismiss();
    super.onDestroy();
  }

  public int gameDisplaySerial() { return gameDisplayChanges.get(); }
  // defensive copy, as in gameFoldState
  public int[] gameDisplays() { return gameDisplayList.clone(); }
  public int gameSurfaceSerial() { return gameSurfaceChanges.get(); }
  /**
   * Null whenever no external surface exists.
   */
  public Surface gameSurface() { return gameExternalSurface; }

  // Shows the external surface on the given display, sized to fit
  // width x height; display 0 removes the presentation. Runs on the
  // UI thread.
  public void gameShowOnDisplay(final int displayID, final int width, final int height) {
    runOnUiThread(() -> {
        // Display 0 never takes this path, so a call with 0 always tears down.
        if (displayID == gamePresentationDisplay && gamePresentation != null &&
            displayID != 0) {
          // Same target: re-fit, don't rebuild.
          gameFitSurface(width, height);
          return;
        }
        if (gamePresentation != null) {
          gamePresentation.dismiss();
          gamePresentation = null;
          gameSurfaceView = null;
        }
        gamePresentationDisplay = 0;
        gameExternalSurface = null;
        // The surface is cleared before the serial moves, so the native side sees the loss even if
        // no new presentation follows.
        gameSurfaceChanges.incrementAndGet();
        if (displayID == 0)
          return;

        Display display = gameDisplayManager.getDisplay(displayID);
        // The surface is already cleared and the serial bumped, so the native side falls back to
        // the handheld.
        if (display == null)
          return; // vanished since the native call read the list
        gamePresentation = new Presentation(this, display);
        // black around the fitted surface
        FrameLayout root = new FrameLayout(gamePresentation.getContext());
        root.setBackgroundColor(Color.BLACK);
        gameSurfaceView = new SurfaceView(gamePresentation.getContext());
        gameSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
              gameExternalSurface = holder.getSurface();
              gameSurfaceChanges.incrementAndGet();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
              // The serial is bumped even if the same Surface comes back, so the native side
              // reconfigures after a resize.
              gameExternalSurface = holder.getSurface();
              gameSurfaceChanges.incrementAndGet();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
              gameExternalSurface = null;
              gameSurfaceChanges.incrementAndGet();
            }
          });
        root.addView(gameSurfaceView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        gamePresentation.setContentView(root);
        gamePresentation.show();
        // Recorded only after show(), so the re-fit path above only finds a shown presentation.
        gamePresentationDisplay = displayID;
        gameFitSurface(width, height);
      });
  }

  // Fit the content size into the display's real frame, centered; with
  // no content size the surface fills the display.
  private void gameFitSurface(final int width, final int height) {
    if (gameSurfaceView == null || gamePresentation == null)
      return;
    DisplayMetrics dm = new DisplayMetrics();
    gamePresentation.getDisplay().getRealMetrics(dm);
    int vw = dm.widthPixels;
    int vh = dm.heightPixels;
    if (width > 0 && height > 0) {
      // For example, 640x480 content on a 1920x1080 display gives min(3.0, 2.25) = 2.25, so the
      // view is 1440x1080, centered with black bars.
      float scale = Math.min((float) dm.widthPixels / width,
          (float) dm.heightPixels / height);
      vw = Math.round(width * scale);
      vh = Math.round(height * scale);
    }
    gameSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(vw, vh, Gravity.CENTER));
  }
  // end
  ////////////////////////////////////////////////////////////

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // API 30 and later don't use the probe. Below that, it is built once per focus gain until
    // onPause drops it.
    if (!hasFocus || gameImeProbe != null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
      return;
    final View decorView = getWindow().getDecorView();
    // The popup needs an attached window token. If there is none yet, the next focus change tries
    // again.
    if (decorView.getWindowToken() == null)
      return;

    // A zero-width, full-height popup that resizes with the IME, so its
    // visible display frame tracks the keyboard's top edge.
    final View anchor = new View(this);
    final PopupWindow probe = new PopupWindow(anchor, 0, ViewGroup.LayoutParams.MATCH_PARENT);
    probe.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    probe.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    // The probe takes neither touches nor focus, so input still reaches the activity.
    probe.setTouchable(false);
    probe.setFocusable(false);
    anchor.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
        // mSurface may still be null, so the decor view stands in.
        View locate = mSurface != null ? mSurface : decorView;
        int[] screen = new int[2];
        locate.getLocationOnScreen(screen);
        Rect visible = new Rect();
        anchor.getWindowVisibleDisplayFrame(visible);
        // how far the keyboard covers the bottom of the surface
        gameImeBottom = Math.max(0, screen[1] + locate.getHeight() - visible.bottom);
      });
    probe.showAtLocation(decorView, Gravity.NO_GRAVITY, 0, 0);
    gameImeProbe = probe;
  }

  @Override
  protected void onPause() {
    if (gameImeProbe != null)
      gameImeProbe.dismiss();
    // Always cleared, so the next focus gain builds a fresh probe.
    gameImeProbe = null;
    super.onPause();
  }
}
