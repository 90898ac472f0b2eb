/*
 * Finds the two OAD UUIDs among the service's discovered characteristics and stores them in the
 * service's static fields. It then adds one notification request per characteristic to
 * requestQueue, for queueRunnable to work through.
 */
package com.quasavex.picovrlib.hummingbird;

import android.bluetooth.BluetoothGattCharacteristic;

// Keeps the OAD identify and block characteristics and queues their notification set-up.
final class HummingBirdInitTask implements Runnable {
   private final HummingBirdGattCallback owner;

   HummingBirdInitTask(HummingBirdGattCallback owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      HummingBirdControllerService service = this.owner.service;
      for (BluetoothGattCharacteristic characteristic : service.gattCharacteristics) {
         // If a UUID appears twice, the later characteristic wins. If it is absent, the static
         // field keeps its earlier value, possibly null, and enableNotification then returns false
         // for that request.
         if (characteristic.getUuid().equals(GattInfo.UUID_IDENTFY)) {
            HummingBirdControllerService.mCharIdentify = characteristic;
         } else if (characteristic.getUuid().equals(GattInfo.UUID_BLOCK)) {
            HummingBirdControllerService.mCharBlock = characteristic;
         }
      }

      // The lock keeps these adds from racing the queue thread's walk over the list.
      service.requestLock.lock();
      service.requestQueue.add(new HummingBirdControllerService.bleRequest(HummingBirdControllerService.mCharIdentify));
      service.requestQueue.add(new HummingBirdControllerService.bleRequest(HummingBirdControllerService.mCharBlock));
      service.requestLock.unlock();
   }
}
