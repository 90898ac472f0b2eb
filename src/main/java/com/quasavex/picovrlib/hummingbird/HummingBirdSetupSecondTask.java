/*
 * Sends 0xA8, 2, 0x02 on the command queue through CommandTask.
 */
package com.quasavex.picovrlib.hummingbird;

// Asks for the gyro coefficients.
final class HummingBirdSetupSecondTask extends CommandTask {
   HummingBirdSetupSecondTask(HummingBirdGattCallback owner) {
      super(owner, 0x02);
   }
}
