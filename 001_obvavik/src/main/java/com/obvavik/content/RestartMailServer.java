/*
 * Shuts down and restarts the mail setup from the current settings, for system administrators
 * only, replying with a bare success element.
 */
package com.obvavik.content;

import com.obvavik.Initialise;
import com.obvavik.common.properties.Settings;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;

import java.io.IOException;

/**
 * Restarts the mail server with current settings.
 */
public final class RestartMailServer implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  @SuppressWarnings("deprecation")
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Stopping first shuts down the running mail setup before initMail rebuilds it from the
    // servlet context, so the new settings take effect.
    Initialise.stopMail();
    Initialise.initMail(Settings.getServletContext());
    res.getPrinter().print("<success />");
  }

}
