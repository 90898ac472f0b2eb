/*
 * Sends 0xA8, 2, 0x03 on the command queue through CommandTask.
 */
package com.quasavex.picovrlib.hummingbird;

// Asks for the first mag chunk.
final class HummingBirdSetupThirdTask extends CommandTask {
   HummingBirdSetupThirdTask(HummingBirdGattCallback owner) {
      super(owner, 0x03);
   }
}
