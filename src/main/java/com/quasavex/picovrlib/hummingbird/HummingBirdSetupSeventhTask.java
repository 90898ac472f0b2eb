/*
 * Sends 0xA8, 2, 0x08 on the command queue through CommandTask.
 */
package com.quasavex.picovrlib.hummingbird;

// Asks for the firmware version.
final class HummingBirdSetupSeventhTask extends CommandTask {
   HummingBirdSetupSeventhTask(HummingBirdGattCallback owner) {
      super(owner, 0x08);
   }
}
