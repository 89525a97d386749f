package com.obvavik.thread;

import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;

import java.io.File;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Resolves the cross-references of the documents in a standard format of a group (or of a folder of it):
 * each <code>xref</code> or <code>blockxref</code> whose <code>href</code> names a document of the server gets
 * that document's ID (<code>uriid</code>) and title (<code>urititle</code>), and the file is written again.
 * An href that names no document is reported as a warning.
 */
public final class ResolveXRefsThread extends ProcessThread {

  /**
   * The formats of the documents processed: none given means every standard format.
   */
  public static final String[] URI_FORMATS = {};

  /**
   * The ID of the group.
   */
  private final Long groupId;

  /**
   * The folder path the documents are in (ending with '/'), <code>null</code> for the whole group.
   */
  private String subPath;

  private long total = 0;

  private int current = 0;

  /**
   * @param username the member who started it
   * @param group    the group
   */
  private ResolveXRefsThread(String username, Group group) {
    super(username, "Resolving the cross-references of group " + group.getName(), group);
    this.groupId = group.getId();
  }

  /**
   * @param username the member who started it
   * @param group    the group
   * @return a new thread, to start with the process manager.
   */
  public static ResolveXRefsThread newInstance(String username, Group group) {
    return new ResolveXRefsThread(username, group);
  }

  /**
   * @param folder the folder path the documents are in (ending with '/'), <code>null</code> for the whole group.
   */
  public void setSubPath(String folder) {
    this.subPath = folder;
  }

  @Override
  public void process() {
    Database db;
    try {
      db = Database.open();
    } catch (DatabaseException ex) {
      fail("Failed to open database: " + ex.getMessage());
      return;
    }
    int unresolved = 0;
    try {
      Group group = DatabaseQuery.getGroupById(db, this.groupId);
      GroupURI guri = group != null ? GroupURIRule.getDefaultGroupURI(group) : null;
      if (guri == null) {
        fail("The group has no default folder");
        return;
      }
      Collection<Long> ids = DatabaseQuery.getURIsByGroupURIIgnoreArchiveFormatsCol(db, guri, this.subPath, URI_FORMATS);
      this.total = ids.size();
      for (Long id : ids) {
        if (wasCancelled()) return;
        this.current++;
        URI uri = DatabaseQuery.getURIById(db, id);
        try {
          unresolved += resolve(db, uri);
        } catch (Exception ex) {
          updateStatus(ProcessStage.Status.ERROR, "Unable to resolve the cross-references of " + uri.getDecodedPath() + ": " + ex.getMessage());
        }
      }
      complete(this.current + " document(s) resolved, " + unresolved + " cross-reference(s) unresolved");
    } catch (DatabaseException ex) {
      fail("Failed to communicate with database: " + ex.getMessage());
    } finally {
      db.close();
    }
  }

  /**
   * Resolves the cross-references of one document and writes it again.
   *
   * @return the number of cross-references left unresolved.
   */
  private int resolve(Database db, URI uri) throws Exception {
    File file = new File(URIRule.getRealPath(Settings.getContextPath(), uri.getPath()));
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setExpandEntityReferences(false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    Document doc = factory.newDocumentBuilder().parse(file);
    String folder = uri.getPath().substring(0, uri.getPath().lastIndexOf('/'));
    int unresolved = 0;
    for (String name : new String[] { "xref", "blockxref" }) {
      NodeList xrefs = doc.getElementsByTagName(name);
      for (int i = 0; i < xrefs.getLength(); i++) {
        Element xref = (Element) xrefs.item(i);
        String href = xref.getAttribute("href");
        if (href.isEmpty() || "true".equals(xref.getAttribute("external")) || href.contains("://")) continue;
        int end = href.split("[?#]", 2)[0].length();
        String path = href.startsWith("/") ? href.substring(0, end) : RuleUtils.computeFullPath(folder, href.substring(0, end));
        URI target = DatabaseQuery.getURIBySchemeHostPortPath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), path);
        if (target == null) {
          unresolved++;
          updateStatus(ProcessStage.Status.WARNING, "Unresolved cross-reference " + href + " in " + uri.getDecodedPath());
        } else {
          xref.setAttribute("uriid", String.valueOf(target.getId()));
          xref.setAttribute("urititle", target.getDisplayTitle());
        }
      }
    }
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
    return unresolved;
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.total);
    out.field("current", this.current);
    out.endObject();
  }

}
