/*
 * Holds the two OAD characteristic UUIDs that HummingBirdInitTask matches against the discovered
 * characteristics.
 */
package com.quasavex.picovrlib.hummingbird;

import java.util.UUID;

final class GattInfo {
   // OAD image identify and block characteristics
   static final UUID UUID_IDENTFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
   static final UUID UUID_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
}
