package com.vivo.security.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * The header of a CryptoEntry, all big-endian: header length (2 bytes), CRC32 of the bytes from offset 10 to the
 * end of the header (8), protocol version (2), key token length n (1), key token (n, UTF-8), key version (2),
 * encrypt type (1).
 */
public class CryptoHeader {
  static final int CRC_START = 10;
  private static final int FIXED_LENGTH = 16;

  private final int protocolVersion;
  int length;
  private String keyToken;
  private int keyVersion;
  private int encryptType;

  CryptoHeader(int protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  public String getKeyToken() {
    return keyToken;
  }

  public int getKeyVersion() {
    return keyVersion;
  }

  public int getEncryptType() {
    return encryptType;
  }

  void setKeyToken(String keyToken) {
    this.keyToken = keyToken;
  }

  void setKeyVersion(int keyVersion) {
    this.keyVersion = keyVersion;
  }

  void setEncryptType(int encryptType) {
    this.encryptType = encryptType;
  }

  byte[] toBytes() {
    byte[] token = keyToken == null ? new byte[0] : keyToken.getBytes(StandardCharsets.UTF_8);
    ByteBuffer header = ByteBuffer.allocate(FIXED_LENGTH + token.length);
    header.putShort((short) header.capacity()).putLong(0).putShort((short) protocolVersion)
        .put((byte) token.length).put(token).putShort((short) keyVersion).put((byte) encryptType);
    header.putLong(2, crc(header.array(), header.capacity()));
    return header.array();
  }

  /** the header at the start of entry, or null when it is not a whole header (or its CRC is wrong, if verified) */
  static CryptoHeader parse(byte[] entry, int protocolVersion, boolean verifyHeader) {
    if (entry.length < FIXED_LENGTH) {
      return null;
    }
    ByteBuffer in = ByteBuffer.wrap(entry);
    int length = in.getShort() & 0xffff;
    long crc = in.getLong();
    in.getShort();
    int tokenLength = in.get() & 0xff;
    if (length != FIXED_LENGTH + tokenLength || length > entry.length
        || (verifyHeader && crc != crc(entry, length))) {
      return null;
    }
    CryptoHeader header = new CryptoHeader(protocolVersion);
    header.length = length;
    header.keyToken = new String(entry, in.position(), tokenLength, StandardCharsets.UTF_8);
    in.position(in.position() + tokenLength);
    header.keyVersion = in.getShort() & 0xffff;
    header.encryptType = in.get() & 0xff;
    return header;
  }

  private static long crc(byte[] header, int length) {
    CRC32 crc = new CRC32();
    crc.update(header, CRC_START, length - CRC_START);
    return crc.getValue();
  }
}
