/*
 * A retry step: the flag check skips the frame once calibrationPacketReceived has been set.
 */
package com.quasavex.picovrlib.hummingbird;

// Asks again for the 0xF2 packet if it has not arrived.
final class MtuSetupSecondTask extends CommandTask {
   MtuSetupSecondTask(HummingBirdGattCallback owner) {
      super(owner, 0xF2);
   }

   @Override
   public final void run() {
      if (!HummingBirdControllerService.calibrationPacketReceived) {
         super.run();
      }
   }
}
