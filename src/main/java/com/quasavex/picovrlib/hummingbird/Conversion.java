/*
 * Splits and joins 16-bit values as two bytes: buildUint16(0x12, 0x34) gives 0x1234, whose hi and
 * lo bytes are 0x12 and 0x34.
 */
package com.quasavex.picovrlib.hummingbird;

final class Conversion {
   static long buildUint16(byte hi, byte lo) {
      return (hi & 255) << 8 | lo & 255;
   }

   static byte loUint16(long value) {
      return (byte) value;
   }

   static byte hiUint16(long value) {
      return (byte) (value >> 8);
   }
}
