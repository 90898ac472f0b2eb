/*
 * Sends 0xA8, 2, 0x01 through CommandTask, behind any commands still waiting.
 */
package com.quasavex.picovrlib.hummingbird;

// After the 0xF3 packet: asks for the kind report that the callback checks.
final class VersionPacketTask extends CommandTask {
   VersionPacketTask(HummingBirdGattCallback owner) {
      super(owner, 0x01);
   }
}
