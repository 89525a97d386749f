package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * The answers of a member to the details form of a group (fields 1 to 15).
 */
public class MemberGroupDetails extends DBObject {

  /** The identifier, set when stored. */
  private Long id;

  private String field1;

  private String field2;

  private String field3;

  private String field4;

  private String field5;

  private String field6;

  private String field7;

  private String field8;

  private String field9;

  private String field10;

  private String field11;

  private String field12;

  private String field13;

  private String field14;

  private String field15;

  /**
   * @param db the database the object is meant for
   * @return a new MemberGroupDetails, not yet stored.
   */
  public static MemberGroupDetails create(Database db) {
    return new MemberGroupDetails();
  }

  /**
   * Stores this object.
   *
   * @param db the database
   * @return the stored object.
   * @throws DatabaseException when it cannot be stored.
   */
  public MemberGroupDetails insert(Database db) throws DatabaseException {
    return store(db, this);
  }

  /**
   * @return the identifier, <code>null</code> until stored.
   */
  @Override
  public Long getId() {
    return this.id;
  }

  /**
   * @param i the field number, 1 to 15
   * @return the value of the field, or <code>null</code>.
   */
  public String getField(int i) {
    switch (i) {
      case 1: return this.field1;
      case 2: return this.field2;
      case 3: return this.field3;
      case 4: return this.field4;
      case 5: return this.field5;
      case 6: return this.field6;
      case 7: return this.field7;
      case 8: return this.field8;
      case 9: return this.field9;
      case 10: return this.field10;
      case 11: return this.field11;
      case 12: return this.field12;
      case 13: return this.field13;
      case 14: return this.field14;
      case 15: return this.field15;
      default: return null;
    }
  }

  /**
   * @param i     The field number, 1 to 15
   * @param value Its value
   */
  public void setField(int i, String value) {
    switch (i) {
      case 1: this.field1 = value; break;
      case 2: this.field2 = value; break;
      case 3: this.field3 = value; break;
      case 4: this.field4 = value; break;
      case 5: this.field5 = value; break;
      case 6: this.field6 = value; break;
      case 7: this.field7 = value; break;
      case 8: this.field8 = value; break;
      case 9: this.field9 = value; break;
      case 10: this.field10 = value; break;
      case 11: this.field11 = value; break;
      case 12: this.field12 = value; break;
      case 13: this.field13 = value; break;
      case 14: this.field14 = value; break;
      case 15: this.field15 = value; break;
      default: throw new IndexOutOfBoundsException("No field " + i);
    }
  }
}
