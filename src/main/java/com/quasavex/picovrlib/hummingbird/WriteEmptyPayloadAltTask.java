/*
 * Runnable that queues an empty byte array as a command on the service reached through
 * holder.owner.
 */
package com.quasavex.picovrlib.hummingbird;

final class WriteEmptyPayloadAltTask implements Runnable {
   private ServiceHolder holder;

   WriteEmptyPayloadAltTask(ServiceHolder holder) {
      this.holder = holder;
   }

   @Override
   public final void run() {
      HummingBirdControllerService.queueCommand(this.holder.owner.service, new byte[0]);
   }
}
