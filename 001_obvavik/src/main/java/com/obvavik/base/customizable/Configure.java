package com.obvavik.base.customizable;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;

import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * This customizable class configures platform settings.
 */
public class Configure {

  /**
   * Initialise the platform before configuring the default platform
   * 
   * @param sc The servlet context.
   * @throws ConfigurationException if an I/O error occurs.
   */
  public void init(ServletContext sc) throws ConfigurationException {
    // Implement your own code here
  }
  
  /**
   * Allows the insertion of additional default settings
   * 
   * @param dbc the open database connection
   * @param tn the transaction to commit the data
   * @throws DatabaseException if an SQL or I/O error occurs
   */
  public void initDatabase(Database dbc, Transaction tn) throws DatabaseException {
    // Implement your own code here
  }
  
  /**
   * Returns the current settings.
   * 
   * @return The current settings.
   * @throws ConfigurationException if an I/O error occurs.
   */
  public Hashtable<String, ?> getSettings() throws ConfigurationException {
    // Returns a new, empty table on every call, so callers see no settings and any changes they
    // make to it are not kept. Override this together with saveSettings to supply real values.
    return new Hashtable<String, Object>();
  }
  
  /**
   * Saves the settings provided in the request.
   * 
   * @param req The HttpServletRequest containing the settings
   * @throws ConfigurationException if an I/O error occurs.
   */
  public void saveSettings(HttpServletRequest req) throws ConfigurationException {
    // Implement your own code here
  }
  
}
