package com.obvavik.layout;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The message the administrator shows on every page of the server (kept in memory).
 */
public final class ServerMessage {

  private static final ServerMessage INSTANCE = new ServerMessage();

  private volatile String _message = "";

  private volatile String _md5 = "";

  private ServerMessage() {
  }

  /**
   * @return the server message.
   */
  public static ServerMessage get() {
    return INSTANCE;
  }

  /**
   * @return <code>true</code> if a message is set.
   */
  public boolean hasMessage() {
    return !this._message.isEmpty();
  }

  /**
   * @return the message ("" if none).
   */
  public String getMessage() {
    return this._message;
  }

  /**
   * @return the MD5 hash of the message in hexadecimal (lets a browser tell a new message).
   */
  public String getMd5() {
    return this._md5;
  }

  /**
   * @param message The new message; "" or <code>null</code> clears it.
   */
  public synchronized void setMessage(String message) {
    this._message = message != null ? message : "";
    this._md5 = this._message.isEmpty() ? "" : md5(this._message);
  }

  private static String md5(String s) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
      return String.format("%032x", new BigInteger(1, digest));
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

}
