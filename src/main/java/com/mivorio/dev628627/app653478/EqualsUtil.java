/*
 * Compares two int values for equality with a plain == check.
 */
package com.mivorio.dev628627.app653478;

public final class EqualsUtil {
  public static boolean areEqual(int a, int b) {
    return a == b;
  }
}
