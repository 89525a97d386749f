package com.obvavik.base.serial;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Prints structured output through an {@link OutputPrinter} and adds the writers of the objects
 * of the application (comments, groups, group folders).
 */
public final class UniversalPrinter implements OutputPrinter {

  /** The printer doing the work. */
  private final OutputPrinter _printer;

  /** The buffer of a printer made by {@link #newWriter(OutputType)}, <code>null</code> otherwise. */
  private final StringWriter _buffer;

  /**
   * @param printer The printer to print through
   */
  public UniversalPrinter(OutputPrinter printer) {
    this(printer, null);
  }

  private UniversalPrinter(OutputPrinter printer, StringWriter buffer) {
    this._printer = printer;
    this._buffer = buffer;
  }

  /**
   * @param out  Where the output goes
   * @param type The output type (only XML is supported)
   * @return a printer writing to the writer given.
   */
  public static UniversalPrinter newWriter(PrintWriter out, OutputType type) {
    return new UniversalPrinter(newPrinter(out, type), null);
  }

  /**
   * @param type The output type (only XML is supported)
   * @return a printer whose output is returned by {@link #toString()}.
   */
  public static UniversalPrinter newWriter(OutputType type) {
    StringWriter buffer = new StringWriter();
    return new UniversalPrinter(newPrinter(new PrintWriter(buffer), type), buffer);
  }

  private static OutputPrinter newPrinter(PrintWriter out, OutputType type) {
    if (type != OutputType.XML) throw new IllegalArgumentException("Unsupported output type: " + type);
    return new XMLOutputPrinter(new XMLWriterImpl(out));
  }

  @Override
  public void startObject(String name) {
    this._printer.startObject(name);
  }

  @Override
  public void endObject() {
    this._printer.endObject();
  }

  @Override
  public void startCollection(String name) {
    this._printer.startCollection(name);
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    this._printer.startCollection(name, option);
  }

  @Override
  public void endCollection() {
    this._printer.endCollection();
  }

  @Override
  public void field(String name, String value) {
    this._printer.field(name, value);
  }

  @Override
  public void field(String name, boolean value) {
    this._printer.field(name, value);
  }

  @Override
  public void field(String name, long value) {
    this._printer.field(name, value);
  }

  @Override
  public void flush() throws IOException {
    this._printer.flush();
  }

  /**
   * Prints a comment.
   *
   * @param xlink The comment
   */
  public void writeXLink(XLink xlink) {
    startObject("xlink");
    field("id", xlink.getId());
    field("title", xlink.getContentTitle());
    field("role", xlink.getContentRole());
    field("status", xlink.getStatus());
    field("priority", xlink.getPriority());
    field("created", format(xlink.getDate()));
    field("modified", format(xlink.getModifiedDate()));
    field("due", format(xlink.getDueDate()));
    field("labels", String.join(",", Labels.getLabels(xlink)));
    member("author", xlink.getMember());
    member("assignedto", xlink.getAssignedTo());
    endObject();
  }

  /**
   * Prints a group or project.
   *
   * @param group       The group
   * @param close       Whether to end the object (otherwise the caller ends it)
   * @param allsettings Whether to print the settings and the message too
   * @param asgroup     Whether to print a project as a group
   */
  public void writeGroup(Group group, boolean close, boolean allsettings, boolean asgroup) {
    boolean project = group.getFlags() != null && group.getFlags().indexOf('f') >= 0;
    startObject(!asgroup && project ? "project" : "group");
    field("id", group.getId());
    field("name", group.getName());
    field("description", group.getDescription());
    field("owner", group.getOwner());
    field("relatedurl", group.getHomeURL());
    if (allsettings) {
      field("flags", group.getFlags());
      field("visibility", group.getControlGroupName());
      field("template", group.getOwnerDirectory());
      field("detailsform", group.getDetailsForm());
      field("message", group.getMessage());
    }
    if (close) endObject();
  }

  /**
   * Prints a group folder.
   *
   * @param groupuri The group folder
   * @param close    Whether to end the object (otherwise the caller ends it)
   * @param db       The database (may be <code>null</code>)
   */
  public void writeGroupFolder(GroupURI groupuri, boolean close, Database db) {
    startObject("groupfolder");
    field("id", groupuri.getId());
    field("scheme", groupuri.getScheme());
    field("host", groupuri.getHost() != null ? groupuri.getHost().getName() : null);
    if (groupuri.getPort() != null) field("port", groupuri.getPort().longValue());
    field("path", groupuri.getPath());
    field("external", Boolean.TRUE.equals(groupuri.getExternal()));
    if (close) endObject();
  }

  /**
   * Prints the groups of the user with whether each shares the group folder.
   *
   * @param groupuriID The ID of the group folder
   * @param user       The user
   * @param db         The database
   * @throws PrintException If the database cannot be read
   */
  public void writeGroupFolderSharingDetails(Long groupuriID, UserDetails user, Database db) throws PrintException {
    try {
      startObject("sharing");
      field("groupfolder", String.valueOf(groupuriID));
      startCollection("groups");
      if (user != null) {
        for (String name : user.flags().groups().keySet()) {
          Group group = DatabaseQuery.getGroupByName(db, name);
          if (group == null) continue;
          boolean shared = false;
          for (Iterator<GroupURI> i = group.getGroupURIs(); i.hasNext() && !shared;) {
            shared = i.next().getId().equals(groupuriID);
          }
          startObject("group");
          field("name", name);
          field("shared", shared);
          endObject();
        }
      }
      endCollection();
      endObject();
      flush();
    } catch (QueryFailedException | IOException ex) {
      throw new PrintException("Unable to print the sharing of group folder " + groupuriID, ex);
    }
  }

  /**
   * @return the output of a printer made by {@link #newWriter(OutputType)}.
   */
  @Override
  public String toString() {
    if (this._buffer == null) return super.toString();
    try {
      flush();
    } catch (IOException ex) {
      // a string writer does not fail
    }
    return this._buffer.toString();
  }

  private void field(String name, Long value) {
    if (value != null) field(name, value.longValue());
  }

  private void member(String name, Member member) {
    if (member == null) return;
    startObject(name);
    field("id", member.getId());
    field("username", member.getUsername());
    field("firstname", member.getFirstName());
    field("surname", member.getSurname());
    endObject();
  }

  private static String format(Date date) {
    return date != null ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(date) : null;
  }

}
