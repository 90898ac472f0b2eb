/*
 * Makes one MTU request on the current link, if a link exists.
 */
package com.quasavex.picovrlib.hummingbird;

import android.bluetooth.BluetoothGatt;

// Asks for an MTU of 131, which the boot packets need; onMtuChanged goes on from there.
final class Finch2SetupTask implements Runnable {
   private final HummingBirdGattCallback owner;

   Finch2SetupTask(HummingBirdGattCallback owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      BluetoothGatt gatt = this.owner.service.bluetoothGatt;
      // The link is null once close has run, and then nothing is requested. requestMtu only starts
      // an exchange, and its result comes back later.
      if (gatt != null) {
         gatt.requestMtu(131);
      }
   }
}
