/*
 * Builds or reads one encrypted envelope. A new entry gets a fresh header, its key fields are set
 * through the setters, and render then writes header and body and keeps the result. A parsed entry
 * keeps the input as its bytes and copies out the body after the header. Subclasses change only
 * getProtocolVersion, which the constructors read to stamp the header.
 */
package com.vivo.security.protocol;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Protocol version 1: the CryptoHeader, then the body up to the end of the entry.
 */
public class CryptoEntryV1 implements CryptoEntry {
  private final CryptoHeader header;
  private byte[] body;
  private byte[] entryBytes;

  /** a new entry to fill and render */
  public CryptoEntryV1(boolean encrypt) {
    header = new CryptoHeader(getProtocolVersion());
  }

  /** an entry read from its bytes; verifyHeader checks the header's CRC32 */
  public CryptoEntryV1(byte[] entry, boolean verifyHeader) {
    entryBytes = entry;
    header = CryptoHeader.parse(entry, getProtocolVersion(), verifyHeader);
    // When parse returns null, header and body both stay null; a header that fills the whole entry
    // leaves body null rather than empty.
    if (header != null && header.length < entry.length) {
      body = Arrays.copyOfRange(entry, header.length, entry.length);
    }
  }

  int getProtocolVersion() {
    return 1;
  }

  @Override
  public CryptoHeader getHeader() {
    return header;
  }

  @Override
  public byte[] getBody() {
    return body;
  }

  @Override
  public void setBody(byte[] body) {
    this.body = body;
  }

  @Override
  public void setKeyVersion(int keyVersion) {
    header.setKeyVersion(keyVersion);
  }

  @Override
  public void setEncryptType(int encryptType) {
    header.setEncryptType(encryptType);
  }

  @Override
  public void setKeyToken(String keyToken) {
    header.setKeyToken(keyToken);
  }

  @Override
  public byte[] render() {
    byte[] headerBytes = header.toBytes();
    // A null body renders the header alone.
    int bodyLength = body == null ? 0 : body.length;
    ByteBuffer entry = ByteBuffer.allocate(headerBytes.length + bodyLength).put(headerBytes);
    if (body != null) {
      entry.put(body);
    }
    entryBytes = entry.array();
    return entryBytes;
  }

  @Override
  public byte[] getEntryBytes() {
    return entryBytes;
  }
}
