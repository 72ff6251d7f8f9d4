package com.telnelia.battleship;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
