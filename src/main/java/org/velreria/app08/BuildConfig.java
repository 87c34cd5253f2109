package org.velreria.app08;

/**
 * Build constants, as the Android build would generate them; the code reads only DEBUG.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
}
