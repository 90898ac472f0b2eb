/*
 * Sends 0xA8, 2, 0xF2 once, with no check of the received flag.
 */
package com.quasavex.picovrlib.hummingbird;

// Asks for the boot calibration packet once the MTU is 131.
final class MtuSetupFirstTask extends CommandTask {
   MtuSetupFirstTask(HummingBirdGattCallback owner) {
      super(owner, 0xF2);
   }
}
