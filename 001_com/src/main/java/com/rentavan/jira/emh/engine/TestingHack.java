/*
 * Holds a static testing flag read and written through static accessors; the private constructor
 * throws, so no instance is ever created.
 */
package com.rentavan.jira.emh.engine;

public class TestingHack {
  private TestingHack() {
    throw new IllegalStateException("Utility class should not be instantiated");
  }

  private static boolean gIsTesting = false;

  public static boolean isTesting() {
    return gIsTesting;
  }

  public static void setTesting(boolean testing) {
    gIsTesting = testing;
  }
}
