/*
 * Queues the frame 0xA8, 2, 0xF3 through the base class.
 */
package com.quasavex.picovrlib.hummingbird;

// After the 0xF2 packet: asks for the boot version packet.
final class CalibrationPacketTask extends CommandTask {
   CalibrationPacketTask(HummingBirdGattCallback owner) {
      super(owner, 0xF3);
   }
}
