/*
 * Reports the contents of eight settings files as a "server-settings" collection, for callers that
 * pass the admin-system check. When the request's action parameter is "reload", the settings are
 * re-read from the servlet context before any output is written. The webhook manager and account
 * lockout are then refreshed from those new values. addProperties writes one "settings" object per
 * file, holding its type and, when the file has keys, a collection of name/value property pairs.
 */
package com.obvavik.system;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.DatabaseException;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.IOException;
import java.util.Collection;

public final class GetServerSettings implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // The reload runs before output starts, so the listed values are the freshly loaded ones. The
    // webhook and lockout refreshes come after Settings.init so that they read the new values.
    if ("reload".equals(req.getParameter("action"))) {
      Settings.init(req.getHttpServletRequest().getServletContext(), false);
      WebhookManager.updateSettings();
      AccountLockout.retrieveSettings();
    }
    // Start output
    UniversalPrinter out = res.getUniversalWriter();
    out.startCollection("server-settings");
    // The first argument is the file whose keys are read, and the second is the label written as
    // "type". For example, "groupDefault" is read but reported as "groupdefault".
    addProperties(out, "global", "global");
    addProperties(out, "database", "database");
    addProperties(out, "jdo", "jdo");
    addProperties(out, "mime", "mime");
    addProperties(out, "web", "web");
    addProperties(out, "groupDefault", "groupdefault");
    addProperties(out, "group", "group");
    addProperties(out, "projectDefault", "projectdefault");
    // This closes the "server-settings" collection opened above; flush then pushes the whole
    // response out.
    out.endCollection();
    out.flush();
  }

  /**
   * Add properties from one file to the object.
   *
   * @param out      the universal printer to use
   * @param filename the name of the file containing the properties
   * @param type     the type of the properties
   */
  private void addProperties(UniversalPrinter out, String filename, String type) {
    out.startObject("settings");
    out.field("type", type);
    Collection<Object> keys = Settings.keySet(filename);
    // When the file yields no key set, the "settings" object is still written, holding only its
    // type and no properties collection.
    if (keys != null) {
      out.startCollection("properties", OutputPrinter.CollectionOption.JSON_ONLY);
      for (Object key : keys) {
        out.startObject("property");
        out.field("name", key.toString());
        out.field("value", Settings.get(filename, key.toString()));
        out.endObject();
      }
      out.endCollection();
    }
    out.endObject();
  }

}
