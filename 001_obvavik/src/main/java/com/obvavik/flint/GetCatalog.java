package com.obvavik.flint;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;

import java.io.IOException;

import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;

/**
 * Return an XML representation of the Flint catalog content for a group.
 * <p/>
 * If no catalog is found, an empty {@code <catalog/>} element is returned.
 *
 * <p/>This Generator requires a group.
 *
 */
@Requires(database=true, group=true)
public final class GetCatalog implements Generator, SingleCheck {

  /**
   * The permission for this generator.
   *
   * @param req The request for this generator.
   *
   * @return The permission for this generator
   */
  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only system administrators may read a group's catalog.
    return new AdminSystemCheck();
  }

  /**
   * Retrieve the catalog based on the group and output XML.
   *
   * @param req The request
   * @param res The response
   *
   * @throws IOException Should an I/O error be thrown while generating the XML.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // The catalog name comes from IndexMaster for the request's group. An unknown name gives an
    // empty element rather than an error.
    String catalogName = IndexMaster.getInstance().getCatalog(req.getGroup(), req.getDatabase());
    Catalog catalog = Catalogs.getCatalog(catalogName);
    if (catalog == null)
      res.getXMLWriter().emptyElement("catalog");
    else
      catalog.toXML(res.getXMLWriter());
  }

}
