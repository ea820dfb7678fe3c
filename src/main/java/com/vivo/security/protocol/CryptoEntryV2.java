package com.vivo.security.protocol;

/**
 * Protocol version 2: the layout of version 1 with version 2 in its header.
 */
public class CryptoEntryV2 extends CryptoEntryV1 {

  public CryptoEntryV2(boolean encrypt) {
    super(encrypt);
  }

  public CryptoEntryV2(byte[] entry, boolean verifyHeader) {
    super(entry, verifyHeader);
  }

  @Override
  int getProtocolVersion() {
    return 2;
  }
}
