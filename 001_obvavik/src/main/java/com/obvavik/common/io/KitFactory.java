package com.obvavik.common.io;

import com.obvavik.common.properties.GlobalSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Utility class to create kits and resolve kit chains.
 *
 */
public final class KitFactory {

  /**
   * Static utility class; never instantiated.
   */
  private KitFactory() {};

  /**
   * The global template used when the setting "globalTemplate" is missing.
   */
  private static volatile @Nullable String custom;

  /**
   * Sets the global template used when the setting "globalTemplate" is missing (e.g. in the
   * publisher, which has no such setting).
   *
   * @param template The name of the kit, or <code>null</code> for none.
   */
  public static void setCustom(@Nullable String template) {
    custom = template;
  }

  /**
   * Returns all kits available in the template folder of the specified webapp.
   *
   * @param webapp The root directory of the webapp
   *
   * @return the list of kits found.
   */
  public static Collection<Kit> available(File webapp) {
    Collection<Kit> available = new ArrayList<>();
    // Names come from a HashSet, so the order of the returned kits is not defined.
    Set<String> templates = KitResources.available(webapp);
    for (String template : templates) {
      Kit kit = new Kit(template);
      available.add(kit);
    }
    return available;
  }

  /**
   * Returns the kit for a full name: the name of a kit folder, possibly followed by "." and a view.
   *
   * @param fullname The name of the kit, e.g. "default" or "mykit.print"; the default kit if <code>null</code>
   *
   * @return the corresponding kit.
   */
  public static Kit getKit(@Nullable String fullname) {
    int dot = fullname != null ? fullname.indexOf('.') : -1;
    return dot < 0 ? getKit(fullname, null) : getKit(fullname.substring(0, dot), fullname.substring(dot + 1));
  }

  /**
   * Returns the kit of an owner seen from a perspective.
   *
   * @param name The name of the kit folder; the default kit if <code>null</code>
   * @param view The perspective; standard if <code>null</code> or empty
   *
   * @return the corresponding kit.
   */
  public static Kit getKit(@Nullable String name, @Nullable String view) {
    Kit kit = new Kit(name != null ? name : Kit.DEFAULT.template(), view);
    return kit.equals(Kit.DEFAULT) ? Kit.DEFAULT : kit;
  }

  /**
   * Returns the chain of template to look for files.
   *
   * @param kit The kit to fetch files in.
   *
   * @return the chain of templates to use for the specified template, including default if not already the default.
   *
   */
  public static List<Kit> getChain(Kit kit) {
    List<Kit> chain = new ArrayList<>();
    chain.add(kit);
    // The default kit's chain is just itself.
    if (!kit.isDefault()) {
      String globalTemplate = GlobalSettings.get("globalTemplate", custom);
      // Chain order is kit, then global template, then default. The global template is skipped
      // when unset, when it is the default, or when it is the kit itself, so no kit appears twice.
      if (globalTemplate != null && !Kit.isDefault(globalTemplate) && !kit.template().equals(globalTemplate)) {
        chain.add(new Kit(globalTemplate));
      }
      chain.add(Kit.DEFAULT);
    }
    return chain;
  }

  /**
   *
   * Returns the kit for a file path in the webapp external directory.
   *
   * Those files contain the template in their file path. This function determine the template from the file path.
   *
   * This supports relative and absolute paths from the webapp directory, for example:
   * <ul>
   *   <li>/WEB-INF/config/template/{template}/</li>
   *   <li>WEB-INF/config/template/{template}/</li>
   *   <li>/WEB-INF/template/{template}/</li>
   *   <li>/woconfig/{template}/</li>
   *   <li>/weborganic/ (default kit)</li>
   * </ul>
   *
   * @param location The location to check, which can be relative or absolute.
   *
   * @return the corresponding kit if matching;
   *         null if the location is null or matched none of the folders.
   */
  public static @Nullable Kit forLocation(@Nullable String location) {
    if (location == null) return null;
    // Tried in order and the first full match wins. Each template pattern needs a slash after the
    // template name, so "/woconfig/t1" alone matches nothing.
    Pattern[] patterns = new Pattern[] {
        Pattern.compile("/?WEB-INF/config/template/([^/]+)/.*"),
        Pattern.compile("/?WEB-INF/template/([^/]+)/.*"),
        Pattern.compile("/?woconfig/([^/]+)/.*"),
        Pattern.compile("/?weborganic/.*"),
    };
    for (Pattern p : patterns) {
      Kit kit = forLocation(location, p);
      if (kit != null) return kit;
    }
    return null;
  }

  private static @Nullable Kit forLocation(String location, Pattern p) {
    Matcher m = p.matcher(location);
    if (m.matches()) {
      // Only the "weborganic" pattern has no capturing group, so a zero group count maps to the
      // default kit.
      if (m.groupCount() == 0) return Kit.DEFAULT;
      String template = m.group(1);
      return new Kit(template);
    }
    return null;
  }

}
