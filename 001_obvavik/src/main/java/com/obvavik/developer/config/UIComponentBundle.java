/*
 * Collects the XSL, CSS and JS files of one named UI component of a given type and serializes
 * them. load calls findResources, which walks KitFactory.getChain and registers files through the
 * inherited add. toXML then writes them in files() order, taking role and editable attributes from
 * the shared ROLES printer. The static forLocation turns one resource path back into a bundle by
 * stripping the owning kit's folder prefix and matching fixed patterns. list gathers component
 * names from one kit's layout folder.
 */
package com.obvavik.developer.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.content.xml.FileXMLPrinter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A UI Component.
 *
 */
public final class UIComponentBundle extends BundleBase implements Bundle {

  /**
   * Role comes from the extension alone: .xsl is Structure, .js is Behaviour, .css is Style, and
   * other files get no role. The toXML and print branches repeat the same rules for the two output
   * forms, so a change to one must be made in the other.
   */
  private static final FileXMLPrinter.FileAttributes ROLES = new FileXMLPrinter.FileAttributes() {
    @Override
    public void toXML(XMLWriter xml, File f, String location) throws IOException {
      String name = f.getName();
      String role = null;
      if (name.endsWith(".xsl")) {
        role = "Structure";
      } else if (name.endsWith(".js")) {
        role = "Behaviour";
      } else if (name.endsWith(".css")) {
        role = "Style";
      }
      if (role != null) {
        xml.attribute("role", role);
      }
      // Files under the default kit's template or web folder are marked not editable. For example,
      // a .css under another kit's web folder gives role Style and editable true.
      boolean isDefault = location.startsWith(KitResources.Zone.TEMPLATE.folder(Kit.DEFAULT)) ||
                          location.startsWith(KitResources.Zone.WEB.folder(Kit.DEFAULT));
      xml.attribute("editable", Boolean.toString(!isDefault));
    }

    @Override
    public void print(OutputPrinter out, File f, String location) {
      String name = f.getName();
      String role = null;
      if (name.endsWith(".xsl")) {
        role = "Structure";
      } else if (name.endsWith(".js")) {
        role = "Behaviour";
      } else if (name.endsWith(".css")) {
        role = "Style";
      }
      if (role != null) {
        out.field("role", role);
      }
      boolean isDefault = location.startsWith(KitResources.Zone.TEMPLATE.folder(Kit.DEFAULT)) ||
                          location.startsWith(KitResources.Zone.WEB.folder(Kit.DEFAULT));
      out.field("editable", !isDefault);
    }

  };

  /**
   * The type of ui component: Block, Page or Dialog.
   */
  private final String _type;

  public UIComponentBundle(String name, String type) {
    super(name);
    this._type = type;
  }

  /**
   * For each kit, looks up layout/<type>/<name>.xsl in the template zone, and
   * css/<type>/<name>.css and script/<type>/<name>.js in the web zone. For name header and type
   * block, the template is layout/block/header.xsl.
   */
  public void findResources(Kit kit, File webapp) {
    List<Kit> chain = KitFactory.getChain(kit);
    for (Kit k : chain) {
      KitResources resources = new KitResources(k, webapp);
      File template = resources.get(KitResources.Zone.TEMPLATE, "layout"+File.separator+this._type.toString()+File.separator+name()+".xsl");
      File style    =  resources.get(KitResources.Zone.WEB, "css"+File.separator+this._type+File.separator+name()+".css");
      File script    = resources.get(KitResources.Zone.WEB, "script"+File.separator+this._type+File.separator+name()+".js");
      // When the requested kit is not the default, it adds all three files even if they are
      // absent. Other kits in the chain, and a requested kit that is the default, add only the
      // files that exist.
      if (k == kit && !kit.isDefault()) {
        // Must always show files for given folder (warns if not found)
        add(template);
        add(style);
        add(script);
      } else {
        if (template.exists())
          add(template);
        if (style.exists())
          add(style);
        if (script.exists())
          add(script);
      }
    }
  }

  @Override
  public void load(Kit kit, File webapp) {
    findResources(kit, webapp);
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("bundle");
    xml.attribute("name", name());
    xml.attribute("type", this._type);
    // List resources
    for (File f : files()) {
      FileXMLPrinter.toXML(f, xml, 0, false, UIComponentBundle.ROLES);
    }
    xml.closeElement();
  }

  /**
   * Returns null when no kit owns the location. A location outside the template folder is cut by
   * the length of the web folder prefix and matched as a web path.
   */
  public static UIComponentBundle forLocation(String location) {
    // Find kit so we can strip the location
    Kit kit = KitFactory.forLocation(location);
    if (kit == null) return null;
    String prefix = KitResources.Zone.TEMPLATE.folder(kit);
    if (location.startsWith(prefix))
      return forTemplateLocation(location.substring(prefix.length()));
    prefix = KitResources.Zone.WEB.folder(kit);
    return forWebLocation(location.substring(prefix.length()));
  }

  /**
   * List all ui component for a given kit and type.
   *
   * @param kit    The kit through which to find the resources
   * @param webapp The content path representing the location of the webapp folder
   * @param type   The ui component type
   *
   * @return The list of names
   */
  public static List<String> list(final Kit kit, final File webapp, String type) {
    KitResources resources = new KitResources(kit, webapp);
    final Set<String> names = new HashSet<>();
    // Searches only the given kit, not its chain. The filter fills names as a side effect, so a
    // missing folder yields an empty list. The Set drops duplicates and has no fixed order.
    File layout = resources.get(KitResources.Zone.TEMPLATE, "/layout/"+type.toString());
    layout.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        if (name.endsWith(".xsl")) {
          names.add(name.substring(0, name.length() - ".xsl".length()));
          return true;
        }
        return false;
      }
    });
    return new ArrayList<>(names);
  }

  /**
   * The whole path must match, and the capitalised type is lowercased into the bundle. For
   * example, /layout/Block/nav-bar.xsl gives name nav-bar and type block.
   */
  private static UIComponentBundle forTemplateLocation(String location) {
    // Match page
    Pattern p = Pattern.compile("/layout/(Page|Block|Dialog)/([a-z][\\w\\-]*)\\.xsl");
    Matcher m = p.matcher(location);
    if (m.matches())
      return new UIComponentBundle(m.group(2), m.group(1).toLowerCase());
    return null;
  }

  /**
   * Type folders here are lowercase and kept as they are. The CSS pattern is tried before the
   * script one, so /layout/script/page/home.js gives name home and type page; anything else gives
   * null.
   */
  private static UIComponentBundle forWebLocation(String location) {
    Pattern style = Pattern.compile("/layout/css/(page|block|dialog)/([a-z][\\w\\-]*)\\.css");
    Matcher m1 = style.matcher(location);
    if (m1.matches())
      return new UIComponentBundle(m1.group(2), m1.group(1));
    Pattern script = Pattern.compile("/layout/script/(page|block|dialog)/([a-z][\\w\\-]*)\\.js");
    Matcher m2 = script.matcher(location);
    if (m2.matches())
      return new UIComponentBundle(m2.group(2), m2.group(1));
    return null;
  }

}
