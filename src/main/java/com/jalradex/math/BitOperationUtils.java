/*
 * Static helpers that set or test a single bit of an int.
 */
package com.jalradex.math;

public final class BitOperationUtils {

  
  public static int modifyKBit(final int n, final int k, final int b) {
    final int mask = 1 << k;
    // Only bit 0 of b is used; for example n=5, k=1, b=1 gives 5|2 = 7.
    return (n & ~mask) | ((b << k) & mask);
  }
  
  public static boolean isKthBitSet (int n, int k) {
    if( (n & (1 << k) ) != 0 ) 
        return true ;
    else
     return false ;
  } 
  
  private BitOperationUtils() {
  }

}
