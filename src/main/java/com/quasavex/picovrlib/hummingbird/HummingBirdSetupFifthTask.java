/*
 * Sends 0xA8, 2, 0x05 on the command queue through CommandTask.
 */
package com.quasavex.picovrlib.hummingbird;

// Asks for the third mag chunk.
final class HummingBirdSetupFifthTask extends CommandTask {
   HummingBirdSetupFifthTask(HummingBirdGattCallback owner) {
      super(owner, 0x05);
   }
}
