/*
 * length is static, so every header shares one file length; the other fields belong to each
 * instance.
 */
package com.quasavex.picovrlib.hummingbird;

// An OAD image header: the file's length (in 4-byte words) and signature; a target's version, image type and length.
final class ImgHdr {
   static long length;
   final byte[] signature = new byte[4];
   long ver;
   char imgType;
   long len;
}
