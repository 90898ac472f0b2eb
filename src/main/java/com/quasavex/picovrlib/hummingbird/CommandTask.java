/*
 * Base for the one-command set-up steps: each subclass only chooses the command byte.
 */
package com.quasavex.picovrlib.hummingbird;

// A set-up step that asks the controller for one packet: the frame {0xA8, 2, command} on the command queue.
class CommandTask implements Runnable {
   final HummingBirdGattCallback owner;
   private final byte command;

   CommandTask(HummingBirdGattCallback owner, int command) {
      this.owner = owner;
      // The value is narrowed to a byte, so 0xF3 is stored as -13 but sent with the same bits.
      this.command = (byte) command;
   }

   @Override
   public void run() {
      HummingBirdControllerService.queueCommand(this.owner.service, new byte[]{(byte) 0xA8, 2, this.command});
   }
}
