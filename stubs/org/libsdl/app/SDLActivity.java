// Stand-in for SDL's Java activity: SDL's Java side and its native libraries are served by no
// registry here. It holds only the members this app calls. Its onCreate does the host's part:
// it reads getLibraries() in order (no native library exists here, so none is loaded), builds
// mSurface through createSDLSurface and shows it. What would reach the native side is kept, in
// order, in nativeCalls.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SDLActivity extends Activity {
  protected static SDLSurface mSurface;

  /** What would reach the native side: "library NAME", "keyDown CODE", "keyUp CODE". */
  public static final List<String> nativeCalls = new CopyOnWriteArrayList<>();

  /**
   * Empty here, where SDL's own default lists SDL3 and main.
   */
  protected String[] getLibraries() {
    return new String[0];
  }

  protected SDLSurface createSDLSurface(Context context) {
    return new SDLSurface(context);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (String library : getLibraries())
      nativeCalls.add("library " + library);
    mSurface = createSDLSurface(this);
    setContentView(mSurface);
  }

  public static void onNativeKeyDown(int keycode) {
    nativeCalls.add("keyDown " + keycode);
  }

  public static void onNativeKeyUp(int keycode) {
    nativeCalls.add("keyUp " + keycode);
  }
}
