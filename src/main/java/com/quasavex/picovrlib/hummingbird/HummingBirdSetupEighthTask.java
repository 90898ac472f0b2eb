/*
 * Sends 0xA8, 2, 0x0A through CommandTask, behind any unsent command.
 */
package com.quasavex.picovrlib.hummingbird;

// Starts the sensor data, with 0x0A, the command after the last one the callback handles.
final class HummingBirdSetupEighthTask extends CommandTask {
   HummingBirdSetupEighthTask(HummingBirdGattCallback owner) {
      super(owner, 0x0A);
   }
}
