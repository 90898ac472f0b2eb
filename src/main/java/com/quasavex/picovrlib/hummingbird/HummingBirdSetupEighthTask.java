package com.quasavex.picovrlib.hummingbird;

// Starts the sensor data. The first commit shows no request bytes; 0x0A is the next free command.
final class HummingBirdSetupEighthTask extends CommandTask {
   HummingBirdSetupEighthTask(HummingBirdGattCallback owner) {
      super(owner, 0x0A);
   }
}
