package com.obvavik.base.logback;

/**
 * One access to a page: who asked for what, the status sent back and how long it took.
 */
public final class AccessEvent {

  private final String _user;

  private final String _method;

  private final String _path;

  private final int _status;

  private final long _duration;

  /**
   * @param user     the user name, or <code>null</code> when anonymous
   * @param method   the HTTP method
   * @param path     the path asked for
   * @param status   the HTTP status sent
   * @param duration the time taken, in ms
   */
  public AccessEvent(String user, String method, String path, int status, long duration) {
    this._user = user;
    this._method = method;
    this._path = path;
    this._status = status;
    this._duration = duration;
  }

  /**
   * @return the line written in the access log.
   */
  @Override
  public String toString() {
    return (this._user != null ? this._user : "-") + ' ' + this._method + ' ' + this._path + ' '
        + this._status + ' ' + this._duration + "ms";
  }

}
