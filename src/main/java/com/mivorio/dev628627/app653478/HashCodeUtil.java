package com.mivorio.dev628627.app653478;

import java.util.Arrays;

public final class HashCodeUtil {
  private static final int ODD_PRIME_NUMBER = 37;

  /**
   * Combines the seed with the hash of every element of the array, nested arrays included. A null
   * array adds 0.
   */
  public static int hash(int seed, Object[] array) {
    return ODD_PRIME_NUMBER * seed + Arrays.deepHashCode(array);
  }
}
