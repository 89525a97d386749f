package com.obvavik.layout.content;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorFactory;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorRequestBase;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorResponseBase;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.RequireErrorID;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.StatisticsCollector;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.Cookies;
import com.obvavik.common.util.TokenValues;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.layout.core.UIContentDefinition;
import com.obvavik.layout.core.UIParameter;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class invokes the 'Generator' programs as required in the
 * web-application.
 */
public final class UIGeneratorInvoker implements UIContentRetriever {

  /**
   * the logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UIGeneratorInvoker.class);

  /**
   * The actual factory to get instances of the generators.
   */
  private final static GeneratorFactory FACTORY = new GeneratorFactory();


  /**
   * To recycle contents already generated.
   */
  private final Map<String, UIProcessResult> _contents = new HashMap<String, UIProcessResult>();

  private final Database _db;

  /**
   * This transaction is shared by all generators run through this invoker and is committed after
   * each successful run.
   */
  private final Transaction _tr;
  /**
   * The group being processed
   */
  private final Group  _group;

  /**
   * The logged in user
   */
  private final Member _member;

  /**
   * The URI
   */
  private final URI _uri;

  /**
   * Creates a new Generator invoker.
   *
   * @param db     The database.
   * @param tr     The transaction.
   * @param group  The Group in which the job is run.
   * @param member The logged in member.
   * @param uri    The URI to get information from.
   */
  public UIGeneratorInvoker(Database db, Transaction tr, Group group, Member member, URI uri) {
    this._db = db;
    this._tr = tr;
    this._member = member;
    this._group = group;
    this._uri = uri;
  }

  /**
   * Returns the process result of these requests
   *
   * @param requests The list of requests
   *
   * @return the corresponding results.
   *
   * @throws IllegalArgumentException should never be thrown if the requests are of the correct
   *                                  type.
   */
  @Override
  public List<UIProcessResult> get(List<UIContentRequest> requests) throws IllegalArgumentException {
    // Results come back in the same order as the requests. An entry may be the same cached object
    // returned for an earlier request.
    List<UIProcessResult> results = new ArrayList<UIProcessResult>(requests.size());
    for (UIContentRequest cr : requests)
      results.add(get(cr));
    return results;
  }

  /**
   * Returns the process result of this requests
   *
   * @param request The request
   *
   * @return the corresponding results.
   */
  @Override
  public UIProcessResult get(UIContentRequest request) {

    // Log the request
    LOGGER.debug("Processing generator request: {}", request.definition().name());

    // If the component request contains an ID, then use it to avoid
    // processing the request again
    // this is an internal process.
    if (request.id() != null && _contents.containsKey(request.id())) {
      LOGGER.debug("Recycling content for {}", request.id());
      return _contents.get(request.id());
    }

    // Retrieve definition
    UIContentDefinition def = request.definition();

    // Get the environment
    TokenValues env = request.environment();

    // Set parameters
    UIGeneratorRequest req = toRequest(def, request.getHttpRequest(), env);

    // Generate hash key
    String key = def.name() + "?" + req.toQueryString();
    // The cache key is the definition name plus the parameters in map order. For example, a
    // definition "list" with a=1 and b=2 gives "list?a=1&b=2". Storing the key on the request lets
    // a later call with the same request object return early, without converting parameters again.
    request.setId(key);

    // Try to see if already generated
    UIProcessResult results = _contents.get(key);

    if (results == null) {

      // Create the response
      UIGeneratorResponse res = new UIGeneratorResponse();

      LOGGER.debug("Invoking generator: {}", key);

      // Time the execution time
      long before = System.currentTimeMillis();

      // Assume everything is fine...
      UIProcessResult.Status status = UIProcessResult.Status.OK;

      // Our XML content
      StringBuilder xml = new StringBuilder();
      xml.append("<generator name=\"" + def.name() + "\">");

      Generator generator = FACTORY.getInstance(def.name());

      // Check if a required parameter is not missing
      ErrorID error = RequireErrorID.check(generator, req);
      // A missing required parameter stops processing before the permission check and the
      // generator run.
      if (error != null) {
        status = UIProcessResult.Status.BAD_REQUEST;
        UIContentErrorUtils.handle(HttpServletResponse.SC_BAD_REQUEST, error, error.message(), xml);
      }

      // Check permission first
      if (status == UIProcessResult.Status.OK) {
        status = checkPermission(generator, req, res, xml);
      }

      // Now try to run the process()
      if (status == UIProcessResult.Status.OK) {
        status = process(generator, req, res, xml);
      }

      // Finally commit the changes to the database
      if (status == UIProcessResult.Status.OK) {
        // The transaction is committed and restarted only when every earlier step returned OK. Any
        // other status leaves the changes uncommitted at this point.
        try {
          _tr.commitAndStart(generator.getClass().getName());
        } catch (StartTransactionException ex) {
          LOGGER.error("Failed to start transaction", ex);
          status = UIProcessResult.Status.ERROR;
          // On a commit failure, any generated content is discarded so that only the error is
          // reported. The opening element is written again because setLength(0) removed it too.
          xml.setLength(0);
          xml.append("<generator name=\"" + def.name() + "\">");
          UIContentErrorUtils.handle(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage(), xml);
        } catch (CommitTransactionException ex) {
          LOGGER.error("Failed to commit transaction", ex);
          status = UIProcessResult.Status.ERROR;
          xml.setLength(0);
          xml.append("<generator name=\"" + def.name() + "\">");
          UIContentErrorUtils.handle(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage(), xml);
        }
      }

      xml.append("</generator>");

      long after = System.currentTimeMillis();

      // The generator status and the result status can differ, because a failed check or commit
      // never updates the response.
      LOGGER.debug("Status for {}: {} ({})", def.name(), res.getStatus(), status);

      // Save for future requests
      results = new UIProcessResult(xml, after - before, status);

      // Failed results are cached as well, so a repeated request with the same key returns the
      // same error without running the generator again.
      _contents.put(key, results);

    } else {
      LOGGER.debug("Recycling content for {}", key);
    }
    return results;
  }

  /**
   * Converts a generator status to a UIProcessResult status.
   *
   * @param code The generator status
   *
   * @return the matching UIProcessResult status
   */
  protected static UIProcessResult.Status toStatus(GeneratorStatus code) {
    // UNAVAILABLE is reported as ERROR, like SERVER_ERROR. Any status not listed counts as OK.
    switch (code) {
      case OK:
        return UIProcessResult.Status.OK;
      case NOT_FOUND:
        return UIProcessResult.Status.NOT_FOUND;
      case BAD_REQUEST:
        return UIProcessResult.Status.BAD_REQUEST;
      case SERVER_ERROR:
        return UIProcessResult.Status.ERROR;
      case UNAVAILABLE:
        return UIProcessResult.Status.ERROR;
      default:
        return UIProcessResult.Status.OK;
    }
  }

  /**
   * Check permissions based on the result of the request to the database
   *
   * @param generator The generator to check
   * @param xml       The XML to append any errors
   *
   * @return The process result status.
   */
  private UIProcessResult.Status checkPermission(Generator generator, UIGeneratorRequest req, UIGeneratorResponse res, StringBuilder xml) {
    try {
      // Create permission object
      Permissions permissions = new Permissions();
      // A generator that implements neither SingleCheck nor MultipleCheck passes without any
      // check.
      boolean hasPermission = true;
      if (generator instanceof SingleCheck) {
        PermissionCheck check = ((SingleCheck) generator).getPermissionCheck(req);
        hasPermission = hasPermission && PermissionManager.check(req.getHttpServletRequest(), this._db, permissions, check);
      } else if (generator instanceof MultipleCheck) {
        List<PermissionCheck> checks = ((MultipleCheck) generator).getPermissionChecks(req);
        for (PermissionCheck check : checks) {
          // Because of the short-circuit, once one check fails the later checks are not evaluated.
          // An empty list of checks grants permission.
          hasPermission = hasPermission && PermissionManager.check(req.getHttpServletRequest(), this._db, permissions, check);
        }
      }
      if (!hasPermission) {
        ErrorID error = FrameworkErrorID.FAILED_PERMISSION_CHECK;
        // A member ID on the permissions object gives 403 Forbidden; without one the result is 401
        // Unauthorized.
        if (permissions.getMemberId() != null) {
          UIContentErrorUtils.handle(HttpServletResponse.SC_FORBIDDEN, error, "Forbidden", xml);
          return UIProcessResult.Status.FORBIDDEN;
        }
        UIContentErrorUtils.handle(HttpServletResponse.SC_UNAUTHORIZED, error, "Unauthorized", xml);
        return UIProcessResult.Status.UNAUTHORIZED;
      }
      return UIProcessResult.Status.OK;
    } catch (DatabaseException ex) {
      UIContentErrorUtils.handle(ex, xml);
      return UIProcessResult.Status.ERROR;
    }
  }

  /**
   * Runs the generator with the right write
   *
   * @param generator The generator to execute process() on
   * @param req       The UIGenerator request object (an instance of {@link GeneratorRequest})
   * @param res       The UIGenerator response object (an instance of {@link GeneratorResponse})
   * @param xml       The XML to append the generated data to
   *
   * @return The process result status.
   */
  private UIProcessResult.Status process(Generator generator, UIGeneratorRequest req, UIGeneratorResponse res, StringBuilder xml) {
    try {
      StatisticsCollector.process(generator, req, res);
      // When an error ID is set, error XML replaces the content. Either way, the returned status
      // comes from the response status.
      if (res.getErrorID() == null) {
        char[] content = res.getContent();
        // Removing the XML declaration lets the output nest inside the generator element. An
        // offset of 0 means there is no declaration, and the content is appended whole.
        int offset = findContentStart(content);
        if (offset > 0) {
          xml.append(content, offset, content.length - offset);
        } else {
          xml.append(content);
        }
      } else {
        UIContentErrorUtils.handle(res.getStatus().toHttpCode(), res.getErrorID(), res.getMessage(), xml);
      }
      return toStatus(res.getStatus());

    } catch (GeneratorException ex) {
      UIContentErrorUtils.handle(ex, FrameworkErrorID.GENERATOR_EXCEPTION, xml);
      LOGGER.error("Generator Exception when running generator", ex);
      return UIProcessResult.Status.ERROR;
    } catch (DatabaseException ex) {
      UIContentErrorUtils.handle(ex, FrameworkErrorID.DATABASE_ERROR, xml);
      LOGGER.error("Database Exception when running generator", ex);
      return UIProcessResult.Status.ERROR;
    } catch (IOException ex) {
      UIContentErrorUtils.handle(ex, FrameworkErrorID.EXCEPTION_CAUGHT, xml);
      LOGGER.error("I/O Exception when running generator", ex);
      return UIProcessResult.Status.ERROR;
    }
  }

  /**
   * Method to find the position of the first char after the XML declaration.
   *
   * @param content The char array
   *
   * @return Index of the first char
   */
  private int findContentStart(char[] content) {
    final char[] xmlDeclStart = new char[]{'<', '?', 'x', 'm', 'l'};
    // The shortest declaration accepted is 21 characters; shorter content is returned whole.
    final int minSize = "<?xml version='1.0'?>".length();

    //If content is less than a minimal size don't bother . . .
    if (content.length < minSize)
      return 0;

    //Does content start with '<?xml'
    for (int i = 0; i < xmlDeclStart.length; i++) {
      if (!(xmlDeclStart[i] == content[i]))
        return 0;
    }

    //See if we can find the end of the declaration
    for (int i = minSize - 1; i < content.length; i++) {
      if (content[i] == '>')
        return i + 1;
    }
    // A declaration with no closing '>' returns the full length, so nothing from the content is
    // appended.
    return content.length;
  }

  /**
   * Transforms the Definition and servlet request into a GeneratorRequest object.
   *
   * @param def The UI Content Definition
   * @param req The HTTP request
   * @param env The environment
   *
   * @return the corresponding generator request.
   */
  public UIGeneratorRequest toRequest(UIContentDefinition def, HttpServletRequest req, TokenValues env) {
    UIGeneratorRequest r = new UIGeneratorRequest(req);

    // Get the parameters
    List<UIParameter> names = def.parameters();
    // A LinkedHashMap keeps the definition order, which fixes the order in the cache key.
    // Parameters whose value resolves to null are left out.
    Map<String, String> map = new LinkedHashMap<String, String>(names.size());
    for (UIParameter p : names) {
      String value = p.toValue(env);
      if (value != null) {
        map.put(p.name(), value);
      }
    }

    // If we pass all parameters, copy them one by one
    if (def.passAllParameters()) {
      Enumeration<?> params = req.getParameterNames();
      while (params.hasMoreElements()) {
        String pname = (String) params.nextElement();
        // Declared parameters take precedence over request parameters, and "ps-transform" is never
        // passed. Only the first value of a multi-valued request parameter is copied.
        if (!"ps-transform".equals(pname) && !map.containsKey(pname)) {
          map.put(pname, req.getParameter(pname));
        }
      }
    }

    r.setDatabase(this._db);
    r.setTransaction(this._tr);
    r.setGroup(this._group);
    r.setMember(this._member);
    r.setHostname(req.getServerName());
    r.setURI(this._uri);
    r.putParameters(map);
    return r;
  }

  /**
   * This class implements the GeneratorRequest interface.
   * <p>It converts HttpServletRequest Parameters, Headers and Cookies into Generator data.
   */
  private static final class UIGeneratorRequest extends GeneratorRequestBase implements GeneratorRequest {

    /**
     * The original HTTP Servlet Request
     */
    private final HttpServletRequest _httpRequest;

    /**
     * The authenticated member for this request.
     */
    private Member _authenticatedMember = null;

    /**
     * Creates a new instance of the wrapper.
     */
    public UIGeneratorRequest(HttpServletRequest httpRequest) {
      this._httpRequest = httpRequest;
    }

    public int getTimezone() {
      return Cookies.getTimezone(this._httpRequest.getCookies());
    }

    // Specific ------------------------------------------------------------------------------

    /**
     * Returns the query string equivalent.
     *
     * @return The Query String equivalent of this request.
     */
    public String toQueryString() {
      StringBuilder q = new StringBuilder();
      for (Map.Entry<String, String> e : getParameters().entrySet()) {
        // For {a=1, b=2} this produces "a=1&b=2"; an empty map produces "".
        q.append(e.getKey()).append('=').append(e.getValue());
        q.append('&');
      }
      // Remove last '&'
      if (q.length() > 0) {
        q.deleteCharAt(q.length() - 1);
      }
      return q.toString();
    }

    // [GeneratorRequest implementation] ------------------------------------------------------

    @Override
    public HttpServletRequest getHttpServletRequest() {
      return this._httpRequest;
    }

    /**
     * This request carries no body: the content is null and the data is an empty array.
     */
    public String getContent() throws IOException {
      return null;
    }

    public Member getAuthenticatedMember() {
      // The member is looked up once and kept. When there is no ID or the query fails, the field
      // stays null and the lookup runs again on the next call. A query failure is logged, not
      // thrown.
      if (this._authenticatedMember == null) {
        Long memid = SecurityUtils.getAuthenticatedMemberId(this._httpRequest);
        if (memid != null) {
          try {
            this._authenticatedMember = DatabaseQuery.getMemberById(_db, memid);
          } catch (QueryFailedException ex) {
            LOGGER.error("Unable to get member with ID: {}", memid, ex);
          }
        }
      }
      return this._authenticatedMember;
    }

    public String getHeader(String name) {
      return this._httpRequest.getHeader(name);
    }

    public byte[] getData() throws IOException {
      return new byte[0];
    }

    public OutputType getOutputType() {
      return OutputType.XML;
    }
  }

  /**
   * The response implementation.
   */
  private static final class UIGeneratorResponse extends GeneratorResponseBase implements GeneratorResponse {

    /**
     * The CharArray to write into
     */
    private final CharArrayWriter w;

    /**
     * The printer used to write
     */
    private final PrintWriter printer;

    /**
     * The associated xml writer
     */
    private XMLWriter xml = null;

    /**
     * The associated universal printer
     */
    private UniversalPrinter uni = null;

    public UIGeneratorResponse() {
      this.w = new CharArrayWriter();
      this.printer = new PrintWriter(this.w);
    }

    public PrintWriter getPrinter() {
      return this.printer;
    }

    @Override
    public XMLWriter getXMLWriter() {
      // The XML writer and the universal printer both write to the same printer, so they are
      // exclusive. Asking for one after the other has been created throws IllegalStateException.
      if (this.uni != null)
        throw new IllegalStateException();
      if (this.xml == null) {
        this.xml = new XMLWriterImpl(this.printer, false);
      }
      return this.xml;
    }

    public UniversalPrinter getUniversalWriter() throws IOException {
      if (this.xml != null)
        throw new IllegalStateException();
      if (this.uni == null) {
        this.uni = UniversalPrinter.newWriter(this.printer, OutputType.XML);
      }
      return this.uni;
    }

    public char[] getContent() {
      // Flushing first makes text still buffered in the printer reach the array. Each call returns
      // a copy of everything written so far.
      this.printer.flush();
      return this.w.toCharArray();
    }
  }
}
