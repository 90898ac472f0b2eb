/*
 * Calls BleOTA.writeNextBlock over and over, blocking its thread, while BleOTA.mProgramming stays
 * true.
 */
package com.quasavex.picovrlib.hummingbird;

final class BlockWriteRunnable implements Runnable {
   @Override
   public final void run() {
      while (BleOTA.mProgramming) {
         BleOTA.writeNextBlock();
      }
   }
}
