/*
 * A plain holder of three long counters, with no behaviour of its own.
 */
package com.quasavex.picovrlib.hummingbird;

final class ProgInfo {
   long blockIndex;
   long byteOffset;
   long blockCount;
}
