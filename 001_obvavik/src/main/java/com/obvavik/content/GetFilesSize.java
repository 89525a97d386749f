package com.obvavik.content;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;

import java.io.File;
import java.io.IOException;

/**
 * Calculates the size of the files used by a group.
 */
@Requires(group=true)
public final class GetFilesSize implements Generator, SingleCheck {

  @Override
  @SuppressWarnings("deprecation")
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // find the correct folder on the system
    Group gp = req.getGroup();
    // Hyphens in the group name become folder levels. For example, group "acme-docs" maps to
    // acme/docs under the document path.
    File root = new File(Settings.getDocumentPath(), gp.getName().replace('-', '/'));
    long size = 0;
    // A group without a folder reports a size of 0 instead of an error.
    if (root.exists() && root.isDirectory()) {
      size = computeSize(root);
    }
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("root", true);
    xml.element("status", "success");
    xml.element("group", gp.getName());
    xml.element("size", Long.toString(size));
    xml.closeElement();
  }

  /**
   * Compute the complete size of a directory.
   * 
   * @param root the root directory from which to find all files present.
   * @return the size in Bytes of the entire contents of the directory. (Zero or greater)
   */
  private static long computeSize(File root) {
    // The listing is null for unreadable folders, which then add 0.
    File[] all = root.listFiles();
    long total = 0;
    for (int i = 0; all != null && i < all.length; i++) {
      if (all[i].isFile()) {
        total += all[i].length();
      } else {
        // Anything that is not a plain file is treated as a folder and added recursively.
        total += computeSize(all[i]);
      }
    }
    return total;
  }

}
