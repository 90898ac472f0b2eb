/*
 * Sends 0xA8, 2, 0x04 on the command queue through CommandTask.
 */
package com.quasavex.picovrlib.hummingbird;

// Asks for the second mag chunk.
final class HummingBirdSetupFourthTask extends CommandTask {
   HummingBirdSetupFourthTask(HummingBirdGattCallback owner) {
      super(owner, 0x04);
   }
}
