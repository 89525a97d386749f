/*
 * Browses one group: requires the groupid parameter, sends it with a fixed xpath to the default
 * tree servlet, and keeps the group element of the reply.
 */
package com.obvavik.publish.local;

import java.util.HashMap;
import java.util.Map;

import org.weborganic.berlioz.content.ContentRequest;

/**
 * A Berlioz generator that can browse the ObvaVik tree.
 * 
 */
public class BrowseGroup extends Browse {

  @Override
  protected Map<String, String> getURLParameters(ContentRequest req) {
    
    String groupid = req.getParameter("groupid");
    // The base class turns this into a missing parameter error.
    if (groupid == null) throw new IllegalArgumentException("Parameter groupid is required");
    
    Map<String, String> params = new HashMap<String, String>();
    params.put("groupid", groupid);
    params.put("xpath", "groupURIs/host");
    return params;
  }

  @Override
  protected String getContentElementName() {
    return "group";
  }
}
