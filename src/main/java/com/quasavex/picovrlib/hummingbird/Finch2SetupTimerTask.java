/*
 * Runs on a Timer thread and checks the two boot-packet flags.
 */
package com.quasavex.picovrlib.hummingbird;

import android.os.Handler;

import java.util.TimerTask;

// If a boot packet is still missing, hands the empty writes to the handler.
final class Finch2SetupTimerTask extends TimerTask {
   private final HummingBirdGattCallback owner;

   Finch2SetupTimerTask(HummingBirdGattCallback owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      // If either flag is still false, the writes are retried.
      if (!HummingBirdControllerService.calibrationPacketReceived || !HummingBirdControllerService.versionPacketReceived) {
         ServiceHolder holder = new ServiceHolder(this.owner);
         // Posting hands the four writes to the handler's main-thread looper. There they run one
         // after another, in the order posted, and all share one ServiceHolder.
         Handler handler = this.owner.service.handler;
         handler.post(new WriteEmptyPayloadTask(holder));
         handler.post(new WriteEmptyPayloadRetryTask(holder));
         handler.post(new WriteEmptyPayloadAltTask(holder));
         handler.post(new WriteEmptyBufferTask(holder));
      }
   }
}
