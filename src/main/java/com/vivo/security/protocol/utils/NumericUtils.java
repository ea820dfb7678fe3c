/*
 * Packs up to four bytes big-endian into an int, so {0x01, 0x02} gives 258; any bytes after the
 * fourth are ignored.
 */
package com.vivo.security.protocol.utils;

public class NumericUtils {

  /** big-endian, at most 4 bytes */
  public static int bytesToInt(byte[] bytes) {
    int value = 0;
    for (int i = 0; i < bytes.length && i < 4; i++) {
      value = (value << 8) | (bytes[i] & 0xff);
    }
    return value;
  }
}
