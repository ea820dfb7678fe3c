/*
 * Picks a CryptoEntry implementation by protocol version, which is either read from a serialized
 * entry buffer or passed in directly. Versions 1 and 2 are supported, and any other version throws
 * UnsupportedProtocolVersion. The single-argument overloads pass true for the boolean flag.
 */
package com.vivo.security.protocol;

import com.vivo.security.protocol.exception.UnsupportedProtocolVersion;
import com.vivo.security.protocol.utils.NumericUtils;

public class CryptoEntryFactory {

  public static CryptoEntry getEntry(byte[] entryBuf, boolean decrypt) {
    // the protocol version is stored in bytes 10..11 of the entry
    byte[] verionBuf = new byte[2];
    // entryBuf must hold at least 12 bytes, otherwise arraycopy throws IndexOutOfBoundsException
    // before the version is read.
    System.arraycopy(entryBuf, 10, verionBuf, 0, 2);
    int version = NumericUtils.bytesToInt(verionBuf);

    CryptoEntry entry = null;
    switch (version) {
      case 1:
        entry = new CryptoEntryV1(entryBuf, decrypt);
        break;
      case 2:
        entry = new CryptoEntryV2(entryBuf, decrypt);
        break;
      default:
        throw new UnsupportedProtocolVersion(
            "Unsupported protocol version for CryptoEntry:" + version);
    }
    return entry;
  }

  public static CryptoEntry getEntry(byte[] entryBuf) {
    // Defaults the decrypt flag to true.
    return getEntry(entryBuf, true);
  }

  public static CryptoEntry getEntry(int version, boolean encrypt) {
    CryptoEntry entry = null;
    switch (version) {
      case 1:
        entry = new CryptoEntryV1(encrypt);
        break;
      case 2:
        entry = new CryptoEntryV2(encrypt);
        break;
      default:
        throw new UnsupportedProtocolVersion(
            "Unsupported protocol version for CryptoEntry:" + version);
    }
    return entry;
  }

  public static CryptoEntry getEntry(int version) {
    // Defaults the encrypt flag to true.
    return getEntry(version, true);
  }
}
