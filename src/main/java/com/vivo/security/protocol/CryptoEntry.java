package com.vivo.security.protocol;

/**
 * An envelope of encrypted data: a CryptoHeader followed by the body.
 */
public interface CryptoEntry {

  CryptoHeader getHeader();

  byte[] getBody();

  void setBody(byte[] body);

  void setKeyVersion(int keyVersion);

  void setEncryptType(int encryptType);

  void setKeyToken(String keyToken);

  /** writes the header (with its CRC32) and the body into the entry bytes and returns them */
  byte[] render();

  byte[] getEntryBytes();
}
