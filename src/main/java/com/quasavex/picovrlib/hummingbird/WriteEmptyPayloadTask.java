/*
 * Queues a zero-length payload on holder.owner.service through
 * HummingBirdControllerService.queueCommand when run.
 */
package com.quasavex.picovrlib.hummingbird;

final class WriteEmptyPayloadTask implements Runnable {
   private ServiceHolder holder;

   WriteEmptyPayloadTask(ServiceHolder holder) {
      this.holder = holder;
   }

   @Override
   public final void run() {
      HummingBirdControllerService.queueCommand(this.holder.owner.service, new byte[0]);
   }
}
