package com.obvavik.content;

import com.obvavik.Initialise;
import com.weborganic.Settings;
import com.weborganic.generator.ContentPermission;
import com.weborganic.generator.Generator;
import com.weborganic.generator.GeneratorRequest;
import com.weborganic.generator.GeneratorResponse;
import com.weborganic.generator.SingleCheck;
import com.weborganic.permission.AdminSystemCheck;
import com.weborganic.permission.PermissionCheck;

import java.io.IOException;

/**
 * Restarts the mail server with current settings.
 */
public final class RestartMailServer implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  @SuppressWarnings("deprecation")
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Restarting the mail server is limited to system administrators.
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // The current mail server is stopped before a new one is started, so two never run at once.
    // The new one picks up the current settings.
    Initialise.stopMail();
    Initialise.initMail(Settings.getServletContext());
    res.getPrinter().print("<success />");
  }

}
