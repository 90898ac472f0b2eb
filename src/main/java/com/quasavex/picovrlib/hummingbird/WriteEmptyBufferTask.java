/*
 * When run, queues a zero-length command through HummingBirdControllerService.queueCommand on the
 * holder's owner's service.
 */
package com.quasavex.picovrlib.hummingbird;

final class WriteEmptyBufferTask implements Runnable {
   private ServiceHolder holder;

   WriteEmptyBufferTask(ServiceHolder holder) {
      this.holder = holder;
   }

   @Override
   public final void run() {
      HummingBirdControllerService.queueCommand(this.holder.owner.service, new byte[0]);
   }
}
