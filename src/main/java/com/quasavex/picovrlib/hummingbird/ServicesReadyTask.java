/*
 * A TimerTask, so updateConnectState's broadcast goes out from the Timer's thread with whatever
 * the static state holds at that moment.
 */
package com.quasavex.picovrlib.hummingbird;

import java.util.TimerTask;

// Publishes the state once the services are set up.
final class ServicesReadyTask extends TimerTask {
   private final HummingBirdGattCallback owner;

   ServicesReadyTask(HummingBirdGattCallback owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.service.updateConnectState();
   }
}
