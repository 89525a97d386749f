// Stand-in for the URI pattern library's class of the same name (package org.obvavik.furi),
// which cannot be had; own code written from the callers.
package org.obvavik.furi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URI pattern: literal text with variables in braces.
 *
 * <ul>
 *   <li><code>{name}</code> stands for one path segment (one character or more, no '/');</li>
 *   <li><code>{+name}</code> stands for one character or more, '/' included;</li>
 *   <li><code>{type:name}</code> and <code>{+type:name}</code> also give the variable a type, which
 *   a {@link VariableBinder} may bind a resolver to.</li>
 * </ul>
 *
 * <p>Two patterns are equal when their templates are.
 */
public class URIPattern {

  /** Valid variable names and types. */
  private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.\\-]+");

  /** The template as given. */
  private final String _template;

  /** The regular expression matching a whole URI. */
  private final Pattern _regex;

  /** The tokens: a String for literal text, a Variable for a variable. */
  private final List<Object> _tokens = new ArrayList<Object>();

  /** The number of literal characters, used to rank matching patterns. */
  private final int _literals;

  /**
   * @param template The URI template.
   *
   * @throws URITemplateSyntaxException If the template is not valid.
   */
  public URIPattern(String template) {
    if (template == null) throw new URITemplateSyntaxException(null, "no template");
    this._template = template;
    StringBuilder regex = new StringBuilder();
    int literals = 0;
    int i = 0;
    while (i < template.length()) {
      int open = template.indexOf('{', i);
      int end = open < 0 ? template.length() : open;
      String text = template.substring(i, end);
      if (text.indexOf('}') >= 0) throw new URITemplateSyntaxException(template, "'}' without '{'");
      if (!text.isEmpty()) {
        this._tokens.add(text);
        regex.append(Pattern.quote(text));
        literals += text.length();
      }
      if (open < 0) break;
      int close = template.indexOf('}', open);
      if (close < 0) throw new URITemplateSyntaxException(template, "'{' without '}'");
      Variable v = Variable.parse(template, template.substring(open + 1, close));
      this._tokens.add(v);
      regex.append(v.reserved ? "(.+)" : "([^/]+)");
      i = close + 1;
    }
    this._regex = Pattern.compile(regex.toString(), Pattern.DOTALL);
    this._literals = literals;
  }

  /**
   * Expands this pattern: each variable is replaced by the value of the parameter of the same name,
   * percent-encoded ('/' and the other reserved characters are kept for <code>{+name}</code>).
   * A missing parameter gives an empty string.
   *
   * @param parameters The values of the variables.
   * @return The URI.
   */
  public String expand(Parameters parameters) {
    StringBuilder uri = new StringBuilder();
    for (Object token : this._tokens) {
      if (token instanceof Variable) {
        Variable v = (Variable) token;
        String value = parameters != null ? parameters.getValue(v.name) : null;
        if (value != null) encode(value, v.reserved, uri);
      } else {
        uri.append((String) token);
      }
    }
    return uri.toString();
  }

  /**
   * Matches a whole URI against this pattern.
   *
   * @param uri The URI.
   * @return The percent-decoded values by variable, or <code>null</code> if it does not match.
   */
  Map<Variable, String> match(String uri) {
    Matcher m = this._regex.matcher(uri);
    if (!m.matches()) return null;
    Map<Variable, String> values = new LinkedHashMap<Variable, String>();
    int group = 1;
    for (Object token : this._tokens) {
      if (token instanceof Variable) {
        values.put((Variable) token, decode(m.group(group++)));
      }
    }
    return values;
  }

  /**
   * @return The number of literal characters in the template.
   */
  int literals() {
    return this._literals;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof URIPattern && ((URIPattern) o)._template.equals(this._template);
  }

  @Override
  public int hashCode() {
    return this._template.hashCode();
  }

  /**
   * @return The template.
   */
  @Override
  public String toString() {
    return this._template;
  }

  // ------------------------------------------------------------------------------------------

  private static void encode(String value, boolean reserved, StringBuilder out) {
    for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xFF);
      boolean unreserved = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0;
      if (unreserved || (reserved && ":/?#[]@!$&'()*+,;=".indexOf(c) >= 0)) {
        out.append(c);
      } else {
        out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
           .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
      }
    }
  }

  /** Decodes %XX sequences as UTF-8; a '%' not followed by two hex digits is kept. */
  private static String decode(String value) {
    if (value.indexOf('%') < 0) return value;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      int hi = i + 2 < value.length() && c == '%' ? Character.digit(value.charAt(i + 1), 16) : -1;
      int lo = hi >= 0 ? Character.digit(value.charAt(i + 2), 16) : -1;
      if (lo >= 0) {
        bytes.write(hi * 16 + lo);
        i += 2;
      } else {
        byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
        bytes.write(b, 0, b.length);
      }
    }
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * A variable of the template.
   */
  static final class Variable {

    final String name;

    final String type;

    final boolean reserved;

    private Variable(String name, String type, boolean reserved) {
      this.name = name;
      this.type = type;
      this.reserved = reserved;
    }

    static Variable parse(String template, String expression) {
      boolean reserved = expression.startsWith("+");
      String spec = reserved ? expression.substring(1) : expression;
      int colon = spec.indexOf(':');
      String type = colon >= 0 ? spec.substring(0, colon) : null;
      String name = colon >= 0 ? spec.substring(colon + 1) : spec;
      if (!NAME.matcher(name).matches() || (type != null && !NAME.matcher(type).matches()))
        throw new URITemplateSyntaxException(template, "invalid variable {" + expression + "}");
      return new Variable(name, type, reserved);
    }
  }

}
