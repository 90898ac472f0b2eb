/*
 * Same retry pattern as the 0xF2 step, but gated on the static versionPacketReceived flag.
 */
package com.quasavex.picovrlib.hummingbird;

// Asks again for the 0xF3 packet if it has not arrived.
final class MtuSetupThirdTask extends CommandTask {
   MtuSetupThirdTask(HummingBirdGattCallback owner) {
      super(owner, 0xF3);
   }

   @Override
   public final void run() {
      if (!HummingBirdControllerService.versionPacketReceived) {
         super.run();
      }
   }
}
