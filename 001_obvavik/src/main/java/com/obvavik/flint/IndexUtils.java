package com.obvavik.flint;

import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.rule.URIRule;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.obvavik.flint.api.Content;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility classes for the content indexer module. 
 */
public final class IndexUtils {
  
  /* 
   * CONSTANTS for the helper methods.
   */
  
  /**
   * Logger object.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IndexUtils.class);

  
  /* 
   * HELPERS for the content ID.
   */
  
  /**
   * Generate the ID of the given URI.
   * 
   * @param uriid   The ID of the URI.
   * @param delete  Whether to delete all versions of the URI.
   * 
   * @return the content ID for a URI.
   */
  public static String buildURIContentID(Long uriid, boolean delete) {
    // Same as passing no release ID, which gives for example "false-42".
    return buildURIContentID(uriid, null, delete);
  }

  /**
   * Generate a content ID for the given comment.
   * 
   * @param xlid   the ID of the comment.
   * @param delete whether the comment is deleted.
   * 
   * @return the content ID
   */
  public static String buildCommentContentID(Long xlid, boolean delete) {
    // Format is "<delete>-<xlid>": deleted comment 15 gives "true-15".
    StringBuilder id = new StringBuilder();
    id.append(Boolean.toString(delete));
    id.append('-');
    id.append(String.valueOf(xlid));
    return id.toString();
  }
  
  /**
   * Generate a content ID for the given URI / Release.
   * 
   * @param uriid      The ID of the URI.
   * @param releaseID  The release ID. If <code>null</code> then only the one matching the URI is included.
   * @param delete     Whether to delete all versions of the URI or the one being created.
   * 
   * @return the content ID
   */
  public static String buildURIContentID(Long uriid, Long releaseID, boolean delete) {
    // Parts are joined in insertion order: URI 42 with release 7, not deleted, gives "false-42-7";
    // with no release it gives "false-42".
    Collection<String> parts = new Stack<>();
    parts.add(Boolean.toString(delete));
    parts.add(uriid.toString());
    if (releaseID != null) {
      parts.add(releaseID.toString());
    }
    return Strings.join(parts, '-');
  }

  /**
   * @return <code>true</code> if the content was deleted; <code>false</code> otherwise.
   */
  public static boolean isContentDeleted(String id) {
    // Only the text before the first dash is read, so "true-42-7" counts as deleted; null or
    // dashless IDs do not.
    if (id != null) {
      int i = id.indexOf('-');
      if (i > 0) {
        boolean delete = Boolean.parseBoolean(id.substring(0, i));
        if (delete) return true;
      }
    }
    return false;
  }

  /**
   * Returns the URI ID and the Release ID from the content ID.
   * 
   * @param id The content ID.
   * @return the URI ID in the first slot and the Release ID in the second slot of an object array. 
   */
  public static Long[] getURIContentIDs(String id) {
    // Needs at least "<flag>-<uriid>": "false-42-7" gives {42, 7} and "false-42" gives {42, null};
    // anything shorter or non-numeric throws.
    String[] parts = id.split("-");
    return new Long[] { Long.parseLong(parts[1]), parts.length > 2? Long.parseLong(parts[2]) : null };
  }

  /**
   * Returns the ID of the Comment.
   * 
   * @param id The content ID.
   * @return the ID of the comment
   */
  public static Long getCommentContentID(String id) {
    // Null when the ID has no dash, for example "true".
    String[] parts = id.split("-");
    return parts.length > 1 ? Long.parseLong(parts[1]) : null;
  }

  
  /* 
   * HELPERS for getting an IndexContent from a URI.
   */

  public static Content toContent(URI uri, Long groupid, Long releaseID) {
    // External URIs are tested first, so they become URL content whatever their type.
    if (URIRule.isExternal(uri))
      return new URLContent(uri.getId(), groupid, releaseID);
    else {
      if ("folder".equals(uri.getType()))
        return new FolderContent(uri.getId(), groupid);
      else
        return new DocumentContent(uri.getId(), groupid, releaseID);
    }
  }

  public static PSContentType toContentType(URI uri) {
    if (URIRule.isExternal(uri))
      return PSContentType.URL;
    else if ("folder".equals(uri.getType()))
      return PSContentType.FOLDER;
    else
      return PSContentType.DOCUMENT;
  }

  /**
   * Returns all parameters needed for resolving the URI once indexed.
   */
  public static Map<String, String> buildParameters(Database db, URI uri, Group group, Long releaseID) {
    Map<String, String> params = new HashMap<>();
    // A release adds a suffix, so URI 42 gives "42#version".
    params.put("psid-field-value", uri.getId().toString() + (releaseID != null ? "#version" : ""));
    params.put("groupname", group.getName());
    params.put("pspath", uri.getPath());
    params.put("psmediatype", uri.getType());
    return params;
  }
    
  
  /* 
   * HELPERS for generating simple XML elements.
   */
  
  /**
   * Get the XML for the workflow.
   * 
   * @return The XML representing the workflow.
   */
  public static String getWorkflowXML(Database db, URI uri, String groupname, Long releaseid) 
      throws QueryFailedException {
    boolean found = false;
    // Process publication workflows
    XLink workflow = null;
    Date statusChanged = null;
    List<XLink> workflows = URIRule.getWorkflowsForURI(db, uri, groupname);
    // Walks from the end of the list. It picks the first workflow it meets whose ID is at most
    // releaseid, or the last one when releaseid is null, then keeps walking while the status
    // matches.
    for (int i = workflows.size() - 1; i >= 0; i--) {
      XLink wf = workflows.get(i);
      if (!found && (releaseid == null || wf.getId() <= releaseid)) {
        workflow = wf;
        found = true;
      }
      if (found) {
        // statusChanged becomes the date of the earliest entry in that run. Statuses A, B, B with
        // no releaseid give the date of the first B. A null status never stops the walk.
        if (workflow.getStatus() != null && !workflow.getStatus().equals(wf.getStatus()))
          break;
        else 
          statusChanged = wf.getDate();          
      }
    }
    return workflowAsXML(workflow, statusChanged);
  }

  private static String workflowAsXML(XLink workflow, Date statusChanged) {
    // No matching workflow yields null, so no workflow element is added.
    if (workflow == null) return null;
    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      xml.openElement("workflow");
      xml.attribute("status", workflow.getStatus());
      if (workflow.getPriority() != null)
        xml.attribute("priority", workflow.getPriority());
      if (workflow.getDueDate() != null)
        xml.attribute("duedate", ISO8601.DATETIME.format(workflow.getDueDate().getTime()));
      if (statusChanged != null)
        xml.attribute("statuschanged", ISO8601.DATETIME.format(statusChanged.getTime()));
      Member assigned = workflow.getAssignedTo();
      if (assigned != null) {
        xml.openElement("assignedto");
        xml.element("fullname", assigned.getFirstName()+" "+assigned.getSurname());
        xml.closeElement();
      }
      xml.closeElement();
    } catch (IOException ex) {
      // We should warn
    }
    return xml.toString();
  }
  
}
