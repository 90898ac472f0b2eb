package com.quasavex.picovrlib.hummingbird;

final class BlockWriteRunnable implements Runnable {
   BlockWriteRunnable(byte unused) {
   }

   @Override
   public final void run() {
      while (BleOTA.mProgramming) {
         BleOTA.access$2300();
      }
   }
}
