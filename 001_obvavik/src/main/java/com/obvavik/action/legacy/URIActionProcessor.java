package com.obvavik.action.legacy;

import com.obvavik.action.URIAddLabel;
import com.obvavik.action.URIRemoveLabel;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An action processor specific for working with [@link URI} objects.
 *
 *
 * <p><b>HTTP Request parameters</b>
 * <table border="0">
 * <tr><td align="right"><code>object     </code></td><td>The name of the object being processed, should be "uri".</td></tr>
 * <tr><td align="right"><code>ids        </code></td><td>The list of parent URI IDs separated by commas.</td></tr>
 * <tr><td align="right"><code>action     </code></td><td>The action name.</td></tr>
 * <tr><td align="right"><code>properties </code></td><td>{addversion} Optional properties (like labels, etc) for the version.</td></tr>
 * <tr><td align="right"><code>labels     </code></td><td>{addlabel,removelabel} The list of labels to be added separated by commas</td></tr>
 * <tr><td align="right"><code>options    </code></td><td>The action to process - when taken from the {@link URIOptionsServlet} options servlet.</td></tr>
 * <tr><td align="right"><code>title      </code></td><td>{addversion} The title for the version (used by external XLinks only).</td></tr>
 * <tr><td align="right"><code>group      </code></td><td>{addversion} The group for the version (used by external XLinks only).</td></tr>
 * <tr><td align="right"><code>notify     </code></td><td>{addversion} The notification level for the version (used by local XLinks only).</td></tr>
 * <tr><td align="right"><code>content    </code></td><td>{addversion} The comments for the version (creates a content element inside the XLink).</td></tr>
 * </table>
 * </p>
 *
 * <p><strong>Example:</strong></p>
 *
 * <xmp>http://localhost:8090/admin/batch?object=uri&action=addlabel&ids=1,2,3</xmp>
 *
 * <p>In this example, the URIs addlabel action will be executed for URIs
 * 1, 2 and 3.</p>
 *
 * <p>Available actions:
 * <ul>
 *   <li>addlabel</li>
 *   <li>removelabel</li>
 *   <li>addversion</li>
 *   <li>addworkflow</li>
 *   <li>move         -> changes the group on the URI, should not be used.</li>
 *   <li>archive      -> archives the URI and all external XLink, should not be used.</li>
 *   <li>usageschema  -> returns a schema for the information provided by the usage report.</li>
 *   <li>usagereport  -> returns an Excel report showing where a URI is used through its different XLinks.</li>
 *   <li>validate     -> runs the validate function on URIs</li>
 * </ul>
 *
 * <blockquote class="warn">
 * For the time being, the package method {@link ActionProcessor#getParameter(String)} is suitable, but should be replaced
 * by a method extracting the {@link HttpServletRequest} with all its parameters assuming a GET on the webinf admin.
 * </blockquote>
 *
 */
public final class URIActionProcessor extends ActionProcessor<URI> {

  /**
   * Supported actions by this processor.
   */
  private enum URIActionName {
    /**
     * Constant names are the exact action names accepted in the request; valueOf is
     * case-sensitive, so "addLabel" is rejected.
     */
    addlabel, removelabel, addversion, addworkflow, move, archive, usageschema, usagereport, validate
  }

  /**
   * Instantiate a new {@link ActionProcessor} and the corresponding {@link Action}.
   *
   * @param req    the HTTP request.
   * @param res    the HTTP response.
   * @param name   the name of the action to execute.
   *
   * @throws ActionException If failing to create the action.
   */
  public URIActionProcessor(HttpServletRequest req, HttpServletResponse res, String name) throws ActionException {
    super(req, res, name);
  }

  /**
   * valueOf throws IllegalArgumentException for an unknown name, which BatchActionServlet turns
   * into a 400 response, and NullPointerException for null. A new action needs both a constant and
   * a case here.
   */
  @Override
  public Action<URI> createAction(String name) {
    // Create the required action based on the action name.
    switch (URIActionName.valueOf(name)) {
    case addlabel:
      return new URIAddLabel();
    case removelabel:
      return new URIRemoveLabel();
    case addversion:
      return new URIAddVersion();
    case addworkflow:
      return new URIAddWorkflow();
    case move:
      return new URIMove();
    case archive:
      return new URIArchive();
    case usageschema:
      return new URIUsageSchema();
    case usagereport:
      return new URIUsageReport();
    case validate:
      return new URIValidate();
    }
    // Reached only if an enum constant has no matching case above.
    throw new IllegalArgumentException("'" + name + " is not a valid batch action for a URI.");
  }

  /**
   * Loads an object from its ID.
   *
   * <p>Nulls are <b>not</b> acceptable, use an {@link ActionException} instead.</p>
   *
   * @param database The database connection to get the {@link URI} from.
   * @param id       The ID of the {@link URI} to create.
   *
   * @return The {@link URI} corresponding to the ID.
   *
   * @throws ActionException if the object could not be loaded.
   */
  @Override
  public URI loadObject(Database database, Long id) throws ActionException {
    URI obj;
    try {
      // A query failure becomes an ActionException, which execute reports for this ID alone before
      // going on to the next.
      obj = DatabaseQuery.getURIById(database, id);
    } catch (final QueryFailedException ex) {
      throw new ActionException("Failed to load URI with ID " + id, ex);
    }
    return obj;
  }
}
