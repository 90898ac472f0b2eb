package com.quasavex.picovrlib.hummingbird;

final class WriteEmptyBufferTask implements Runnable {
   private ServiceHolder holder;

   WriteEmptyBufferTask(ServiceHolder holder) {
      this.holder = holder;
   }

   @Override
   public final void run() {
      byte[] payload = new byte[0];
      HummingBirdControllerService.access$6000(this.holder.owner.service, payload);
   }
}
