package com.obvavik.base.rule;

import java.io.IOException;
import java.util.Properties;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * The definition of the details form of a group: up to 15 fields, each with a name, a label, a
 * type and who may see it; and whether the details are shared by all the groups of the owner.
 *
 * <p>Properties: <code>shared</code>, <code>field.[i].name</code>, <code>field.[i].label</code>,
 * <code>field.[i].type</code>, <code>field.[i].visibility</code> (group, member or manager;
 * member by default). A field without a name is not part of the form.
 */
public final class MemberDetailsConfig {

  /**
   * Who sees a field: the members of the group, the member itself, or the managers. Each one also
   * sees what the ones before it see.
   */
  public enum Visibility {

    /** Every member of the group. */
    GROUP,

    /** The member itself. */
    MEMBER,

    /** The managers of the group. */
    MANAGER
  }

  private final Properties props;

  /**
   * @param props The properties of the form
   */
  MemberDetailsConfig(Properties props) {
    this.props = props;
  }

  /**
   * @return whether the details are shared by the groups of the same owner.
   */
  public boolean isShared() {
    return "true".equals(this.props.getProperty("shared"));
  }

  /**
   * @param field      A field number (1 to 15)
   * @param visibility Who is looking
   * @return whether the field exists and is seen by them.
   */
  public boolean isVisibleTo(int field, Visibility visibility) {
    if (this.props.getProperty("field." + field + ".name") == null) return false;
    String v = this.props.getProperty("field." + field + ".visibility", "member");
    Visibility needed;
    try {
      needed = Visibility.valueOf(v.trim().toUpperCase());
    } catch (IllegalArgumentException ex) {
      needed = Visibility.MANAGER;
    }
    return visibility.ordinal() >= needed.ordinal();
  }

  /**
   * Writes <code>&lt;field id="i" name="..." label="..." type="..." visibility="..."&gt;value&lt;/field&gt;</code>.
   *
   * @param xml   The writer
   * @param field The field number
   * @param value Its value, may be <code>null</code>
   * @throws IOException If thrown by the writer
   */
  public void toXML(XMLWriter xml, int field, String value) throws IOException {
    xml.openElement("field", false);
    xml.attribute("id", field);
    for (String a : new String[] { "name", "label", "type", "visibility" }) {
      String v = this.props.getProperty("field." + field + "." + a);
      if (v != null) xml.attribute(a, v);
    }
    if (value != null) xml.writeText(value);
    xml.closeElement();
  }

}
