/*
 * Holds a single static connectStatus value, shared by every caller in the package.
 */
package com.quasavex.picovrlib.hummingbird;

final class LarkStatus {
   static int connectStatus;
}
