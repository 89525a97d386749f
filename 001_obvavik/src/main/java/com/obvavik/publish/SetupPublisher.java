package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;

import java.io.IOException;

/**
 * Sets up the publisher and returns the result.
 *
 * <p>Requires admin permission.
 *
 * <h3>Parameter(s):</h3>
 * <ul>
 * <li><code>setup</code> &ndash; (string) if 'true' sets up publisher.</li>
 * </ul>
 *
 * <h3>Result:</h3>
 * <p>The root element is &lt;publisher-setup/&gt; with attribute 'registered' that indicates
 * whether the publisher is set up.
 *
 */
@Requires(database=true, member=true)
public final class SetupPublisher implements Generator, SingleCheck {

  /**
   * Returns the AdminSystemCheck permission check.
   *
   * @see com.obvavik.base.generator.SingleCheck#getPermissionCheck(com.obvavik.base.generator.GeneratorRequest)
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The same admin check applies to every request, and the request is not consulted.
    return new AdminSystemCheck();
  }

  /**
   * Attempts to set up the publisher. The response is sent back as xml.
   * @see com.obvavik.base.generator.Generator#process(com.obvavik.base.generator.GeneratorRequest, com.obvavik.base.generator.GeneratorResponse)
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // get the information needed to set up the publisher
    Member admin = req.getAuthenticatedMember();
    // getSession() creates a session if none exists, so a session id is always available to pass
    // to setup.
    String jsessionid = req.getHttpServletRequest().getSession().getId();

    // get the database object
    Database db = req.getDatabase();

    // if setup parameter set to true, try to register
    if ("true".equals(req.getParameter("setup"))) {
      // Setup only runs when "setup" is exactly "true". Any other value only reports the current
      // state, and the printed result reflects any setup done here.
      PublisherUtils.setup(admin.getId(), jsessionid, db);
    }

    // return the result
    res.getPrinter().print("<publisher-setup registered=\""+PublisherUtils.isSetup(db)+"\" />");
  }

}
