/*
 * Browses one URI: requires the uriid parameter, sends it with an xpath selecting Host and
 * groupURIs/groups, and keeps the uri element of the reply.
 */
package com.obvavik.publish.local;

import java.util.HashMap;
import java.util.Map;

import org.weborganic.berlioz.content.ContentRequest;

/**
 * A Berlioz generator that can browse the ObvaVik tree.
 * 
 */
public class BrowseURI extends Browse {

  @Override
  protected Map<String, String> getURLParameters(ContentRequest req) {
    
    String uriid = req.getParameter("uriid");
    // Thrown here and turned into an error response by the base class.
    if (uriid == null) throw new IllegalArgumentException("Parameter uriid is required");
    
    Map<String, String> params = new HashMap<String, String>();
    params.put("uriid", uriid);
    params.put("xpath", "Host|groupURIs/groups");
    return params;
  }

  @Override
  protected String getContentElementName() {
    return "uri";
  }
}
