/*
 * Sends 0xA8, 2, 0x09 through CommandTask, queued behind any earlier unsent command.
 */
package com.quasavex.picovrlib.hummingbird;

// Asks for the mag calibration flag, before the last mag chunk arrives.
final class HummingBirdSetupFirstTask extends CommandTask {
   HummingBirdSetupFirstTask(HummingBirdGattCallback owner) {
      super(owner, 0x09);
   }
}
