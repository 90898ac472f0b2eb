/*
 * Sends 0xA8, 2, 0x06 through CommandTask, after any commands still waiting.
 */
package com.quasavex.picovrlib.hummingbird;

// Asks for the last mag chunk, which decodes the calibration.
final class HummingBirdSetupSixthTask extends CommandTask {
   HummingBirdSetupSixthTask(HummingBirdGattCallback owner) {
      super(owner, 0x06);
   }
}
