/*
 * When run, passes a new empty byte array to queueCommand for the service held by holder.owner.
 */
package com.quasavex.picovrlib.hummingbird;

final class WriteEmptyPayloadRetryTask implements Runnable {
   private ServiceHolder holder;

   WriteEmptyPayloadRetryTask(ServiceHolder holder) {
      this.holder = holder;
   }

   @Override
   public final void run() {
      HummingBirdControllerService.queueCommand(this.holder.owner.service, new byte[0]);
   }
}
