package com.obvavik.common.http;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utilities for HTTP headers.
 */
public final class HttpHeaderUtils {

  private HttpHeaderUtils() {
  }

  /**
   * Checks the conditional headers of a request (<code>If-Match</code>,
   * <code>If-Unmodified-Since</code>, <code>If-None-Match</code>, <code>If-Modified-Since</code>)
   * against an entity, and answers 412 or 304 when they say so.
   *
   * @param req  the request
   * @param res  the response
   * @param info the entity
   * @return <code>true</code> if the entity should be sent; <code>false</code> if the response has
   *         been sent already.
   * @throws IOException if the response cannot be sent.
   */
  public static boolean checkIfHeaders(HttpServletRequest req, HttpServletResponse res, EntityInfo info) throws IOException {
    String etag = info.getETag();
    long lastModified = info.getLastModified();
    String ifMatch = req.getHeader("If-Match");
    if (ifMatch != null && !"*".equals(ifMatch.trim()) && !matches(ifMatch, etag)) {
      res.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
      return false;
    }
    long ifUnmodifiedSince = date(req, "If-Unmodified-Since");
    if (ifUnmodifiedSince != -1 && lastModified > ifUnmodifiedSince) {
      res.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
      return false;
    }
    String ifNoneMatch = req.getHeader("If-None-Match");
    if (ifNoneMatch != null) {
      if ("*".equals(ifNoneMatch.trim()) || matches(ifNoneMatch, etag)) {
        notModified(req, res, etag);
        return false;
      }
      return true;
    }
    long ifModifiedSince = date(req, "If-Modified-Since");
    if (ifModifiedSince != -1 && lastModified <= ifModifiedSince) {
      notModified(req, res, etag);
      return false;
    }
    return true;
  }

  /**
   * @param res    the response
   * @param length the length of the content
   */
  public static void setContentLength(HttpServletResponse res, long length) {
    if (length <= Integer.MAX_VALUE) {
      res.setContentLength((int) length);
    } else {
      res.setHeader("Content-Length", Long.toString(length));
    }
  }

  /**
   * @param req the request
   * @return <code>true</code> if its <code>Accept-Encoding</code> includes gzip.
   */
  public static boolean acceptsGZipCompression(HttpServletRequest req) {
    String accept = req.getHeader("Accept-Encoding");
    return accept != null && accept.toLowerCase().contains("gzip");
  }

  /**
   * @param etag the entity tag of the uncompressed entity
   * @return the entity tag of the gzipped entity.
   */
  public static String getETagForGZip(String etag) {
    if (etag == null) return null;
    return etag.endsWith("\"") ? etag.substring(0, etag.length() - 1) + "-gzip\"" : etag + "-gzip";
  }

  /**
   * @param time a time in milliseconds since the epoch
   * @return the time as an HTTP date.
   */
  public static String toLastModified(long time) {
    return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(time).atOffset(ZoneOffset.UTC));
  }

  /**
   * @param mediaType a media type
   * @return <code>true</code> if content of that type is worth compressing (text).
   */
  public static boolean isCompressible(String mediaType) {
    if (mediaType == null) return false;
    String m = mediaType.toLowerCase();
    return m.startsWith("text/") || m.contains("xml") || m.contains("json") || m.contains("javascript");
  }

  private static boolean matches(String header, String etag) {
    if (etag == null) return false;
    for (String tag : header.split(",")) {
      String t = tag.trim();
      if (t.startsWith("W/")) t = t.substring(2);
      if (t.equals(etag)) return true;
    }
    return false;
  }

  private static long date(HttpServletRequest req, String name) {
    try {
      return req.getDateHeader(name);
    } catch (IllegalArgumentException ex) {
      return -1;
    }
  }

  private static void notModified(HttpServletRequest req, HttpServletResponse res, String etag) {
    if ("GET".equals(req.getMethod()) || "HEAD".equals(req.getMethod())) {
      res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      if (etag != null) res.setHeader("ETag", etag);
    } else {
      res.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
    }
  }
}
