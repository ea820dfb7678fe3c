/*
 * Unchecked, so throwing it needs no throws clause; it carries only a message.
 */
package com.vivo.security.protocol.exception;

public class UnsupportedProtocolVersion extends RuntimeException {

  public UnsupportedProtocolVersion(String message) {
    super(message);
  }
}
