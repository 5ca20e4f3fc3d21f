// Stand-in for SDL's Java surface: a plain SurfaceView that SDLActivity shows as its content.
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
  /**
   * Registers no holder callback or listeners, unlike SDL's.
   */
  public SDLSurface(Context context) {
    super(context);
  }
}
