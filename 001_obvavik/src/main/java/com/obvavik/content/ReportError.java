package com.obvavik.content;

import com.topologi.diffx.xml.XMLWriter;
import com.topologi.diffx.xml.XMLWriterImpl;
import com.weborganic.db.DatabaseException;
import com.weborganic.generator.ContentPermission;
import com.weborganic.generator.Generator;
import com.weborganic.generator.GeneratorRequest;
import com.weborganic.generator.GeneratorResponse;
import com.weborganic.generator.GeneratorStatus;
import com.weborganic.generator.Requires;
import com.weborganic.generator.SingleCheck;
import com.weborganic.mail.EmailException;
import com.weborganic.permission.NoCheck;
import com.weborganic.permission.PermissionCheck;
import com.weborganic.utils.EmailUtilities;

import java.io.IOException;

/**
 * Report an error about ObvaVik.
 */
@Requires(database=true, parameters="content")
public final class ReportError implements Generator, SingleCheck {

  @Override
  @ContentPermission(NoCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // No permission is needed, so any caller may send an error report.
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String content = req.getParameter("content");
    // The parameter is checked here even though it is declared required, and its absence returns
    // 400.
    if (content == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing parameter content");
      return;
    }

    // Send the error report
    try {
      EmailUtilities.sendErrorReport(req.getDatabase(), req.getGroup(), content);
      
    } catch (EmailException ex) {
      // When sending fails, the error status is set and no success XML is written.
      res.setError(GeneratorStatus.SERVER_ERROR, "Report could not be sent: "+ex.getMessage());
      return;
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Report could not be sent: "+ex.getMessage());
      return;
    }

    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("root", true);
    // Success is only reported after the email was sent.
    xml.element("status", "success");
    xml.element("message", "Report sent.");
    xml.closeElement();
  }

}
