package com.quasavex.picovrlib.hummingbird;

final class WriteEmptyPayloadAltTask implements Runnable {
   private ServiceHolder holder;

   WriteEmptyPayloadAltTask(ServiceHolder holder) {
      this.holder = holder;
   }

   @Override
   public final void run() {
      HummingBirdControllerService.access$6000(this.holder.owner.service, new byte[0]);
   }
}
