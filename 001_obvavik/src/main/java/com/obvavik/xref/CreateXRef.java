package com.obvavik.xref;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AddEditXLinksCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.PublicAPI;
import com.obvavik.utils.StandardParameters;
import com.obvavik.base.xref.XRef;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Creating an XRef programmatically instead of editing the fragmentxref.xml file of a
 * document.
 * <p>
 *
 * Creates an XLink of XRef type based on the following parameters:<br>
 * (source)uri: source uri (required for permission check only)<br>
 * targeturi: target uri id number (required)<br>
 * labels: optional labels<br>
 * title: optional title<br>
 * display: optional display (possible options are { "manual", "document",
 * "document+fragment", "document+manual" }<br>
 * group: optional group (required for permission check only)<br>
 *
 */
@Deprecated
@Requires(uri=true, database=true, group=true, member=true,
parameters={ "targeturi" })
@PublicAPI
public final class CreateXRef implements Generator, SingleCheck {

  // Whitelist for the display parameter. The value becomes the suffix of the content role, for
  // example "document+manual" gives "XRef-document+manual".
  private static final Collection<String> DISPLAYS_ALLOWED = new ArrayList<>();
  static {
    DISPLAYS_ALLOWED.add("manual");
    DISPLAYS_ALLOWED.add("document");
    DISPLAYS_ALLOWED.add("document+fragment");
    DISPLAYS_ALLOWED.add("document+manual");
  }

  /**
   * Constructor
   */
  public CreateXRef() {
  }

  @Override
  @ContentPermission(AddEditXLinksCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // External URIs need the edit-all-URLs check. Other URIs need the right to add or edit xlinks
    // in the requested group and URI.
    return new ViewMemberCheck(req.getMember(),
        req.getURI().getExternal().booleanValue() ? new EditAllURLsCheck() : new AddEditXLinksCheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Defaults to -1 when absent. Any id that finds no URI is answered with 404 before anything is
    // created.
    long targetid = req.getParameter(StandardParameters.targeturi, -1L);
    // Comma-separated and split without trimming, so "a, b" gives "a" and " b". A null or empty
    // value gives no labels.
    String labelString = req.getParameter(StandardParameters.labels, null);
    String title = req.getParameter(StandardParameters.title, null);
    // Defaults to "document" and is validated before any database access.
    String display = req.getParameter(StandardParameters.display, "document");
    if (!DISPLAYS_ALLOWED.contains(display)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid display parameter: " + display);
      return;
    }
    // Get target URI
    URI target = DatabaseQuery.getURIById(req.getDatabase(), targetid);
    if (target == null) {
      res.setError(
          GeneratorStatus.NOT_FOUND, "Target URI " + targetid + " is invalid.");
      return;
    }
    Database db = req.getDatabase();
    URI source = req.getURI();

    // Target Fragment
    LocatorRule.getLocatorByURIFragment(db, target, "default");

    // Labels
    String[] labels = labelString == null || labelString.isEmpty() ? null : labelString.split(",");

    // Create xlink
    XLink xref = XLinkRule.createXRefXLink(
        req.getGroup(),
        "XRef-"+display,
        title,
        req.getMember(),
        labels,
        "none", // behaviour
        true, // createLocators
        source.getDisplayTitle(), // source uri display
        "none", // original user title
        source,
        "default", // source fragment
        target,
        "default", // target fragment
        null,
        db);

    // Send back PSML
    XMLWriter xml = res.getXMLWriter();
    // The created xlink is wrapped in an xref-creation element.
    xml.openElement("xref-creation");
    new XRef(xref).xRefToPSML(xml, db, true);
    xml.closeElement();
  }

}
