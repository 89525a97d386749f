/*
 * Restarts the mail service for callers that pass the admin-system check. It stops mail,
 * re-initialises it with the servlet context kept by Settings, and answers with an empty
 * "mailserver-restart" XML element. Stopping comes first, so initialisation always starts from a
 * stopped service.
 */
package com.obvavik.system;

import com.obvavik.Initialise;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.common.properties.Settings;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

public final class RestartMailServer implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Initialise.stopMail();
    Initialise.initMail(Settings.getServletContext());
    XMLWriter xml = res.getXMLWriter();
    xml.emptyElement("mailserver-restart");
  }

}
