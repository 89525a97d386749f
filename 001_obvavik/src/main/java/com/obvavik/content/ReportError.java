/*
 * Emails the text of the content parameter as an error report, along with the request's database
 * and group, then answers with an XML success message; a missing parameter or a failed send sets
 * an error status instead.
 */
package com.obvavik.content;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.db.DatabaseException;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.util.EmailUtilities;

import java.io.IOException;

/**
 * Report an error about ObvaVik.
 */
@Requires(database=true, parameters="content")
public final class ReportError implements Generator, SingleCheck {

  @Override
  @ContentPermission(NoCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Any caller may send a report, since no permission is checked.
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String content = req.getParameter("content");
    // A missing content parameter is rejected before any mail is attempted.
    if (content == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing parameter content");
      return;
    }

    // Send the error report
    try {
      EmailUtilities.sendErrorReport(req.getDatabase(), req.getGroup(), content);
      
    } catch (EmailException ex) {
      // Mail and database failures both become SERVER_ERROR carrying the exception message, and
      // return early so no success XML follows.
      res.setError(GeneratorStatus.SERVER_ERROR, "Report could not be sent: "+ex.getMessage());
      return;
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Report could not be sent: "+ex.getMessage());
      return;
    }

    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("root", true);
    xml.element("status", "success");
    xml.element("message", "Report sent.");
    xml.closeElement();
  }

}
