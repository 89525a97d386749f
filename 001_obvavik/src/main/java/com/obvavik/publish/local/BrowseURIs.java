/*
 * Lists URIs through the document browser servlet instead of the tree servlet, keeping the uris
 * element; astree is always sent as false.
 */
package com.obvavik.publish.local;

import java.util.HashMap;
import java.util.Map;

import org.weborganic.berlioz.content.ContentRequest;

/**
 * A Berlioz generator that can browse the ObvaVik tree.
 * 
 */
public class BrowseURIs extends Browse {

  @Override
  protected Map<String, String> getURLParameters(ContentRequest req) {
    
    String uri = req.getParameter("uri");
    String guri = req.getParameter("guri");
    if (uri == null && guri == null) throw new IllegalArgumentException("One of uri or guri is required");
    
    Map<String, String> params = new HashMap<String, String>();
    params.put("astree", "false");
    // When both are given, only uri is sent. guri is used only when uri is absent, and a request
    // with neither is rejected above.
    if (uri != null) {
      params.put("uri", uri);
    } else if (guri != null) {
      params.put("guri", guri);
    }

    return params;
  }

  @Override
  protected String getContentElementName() {
    return "uris";
  }

  @Override
  protected String getServletName() {
    return "com.obvavik.review.DocumentBrowser";
  }
}
