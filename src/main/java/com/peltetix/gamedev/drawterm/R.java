package com.peltetix.gamedev.drawterm;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int app_icon = 2130968576;
  }
}
