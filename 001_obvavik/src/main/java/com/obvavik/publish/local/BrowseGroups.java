/*
 * Lists all groups by querying the default tree servlet with the groups collection and a fixed
 * xpath. It needs no request parameters and keeps the groups element of the reply.
 */
package com.obvavik.publish.local;

import java.util.HashMap;
import java.util.Map;

import org.weborganic.berlioz.content.ContentRequest;

/**
 * A Berlioz generator that can browse the ObvaVik tree.
 * 
 */
public class BrowseGroups extends Browse {

  @Override
  protected Map<String, String> getURLParameters(ContentRequest req) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("collection", "groups");
    params.put("xpath", "groupURIs/host");
    return params;
  }

  @Override
  protected String getContentElementName() {
    return "groups";
  }
}
