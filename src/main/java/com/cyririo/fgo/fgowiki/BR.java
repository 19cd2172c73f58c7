/*
 * Holds the integer ids that data binding assigns to bindable properties.
 */
package com.cyririo.fgo.fgowiki;

public class BR {
  public static final int _all = 0;

  public static final int codex = 1;
}
