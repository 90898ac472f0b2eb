/*
 * Wraps one callback so that several posted tasks can share it.
 */
package com.quasavex.picovrlib.hummingbird;

final class ServiceHolder {
   final HummingBirdGattCallback owner;

   ServiceHolder(HummingBirdGattCallback owner) {
      this.owner = owner;
   }
}
