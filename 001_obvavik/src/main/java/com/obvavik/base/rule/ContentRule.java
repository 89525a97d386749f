package com.obvavik.base.rule;

/**
 * Rules on the text content of comments.
 */
public final class ContentRule {

  /** The longest title taken from a content. */
  private static final int TITLE_LENGTH = 60;

  private ContentRule() {
  }

  /**
   * @param text The text of a comment (may be <code>null</code>)
   * @return the text to store: line ends as "\n", no trailing spaces on lines, no leading or
   *         trailing blank lines; <code>null</code> stays <code>null</code>.
   */
  public static String formatText(String text) {
    if (text == null) return null;
    String t = text.replace("\r\n", "\n").replace('\r', '\n').replaceAll("[ \\t]+\n", "\n");
    return t.replaceAll("^\n+", "").replaceAll("\\s+$", "");
  }

  /**
   * @param content The text of a comment
   * @return a title for it: its first line, cut at a word before 60 characters with "...".
   */
  public static String getTitleFromContent(String content) {
    String t = formatText(content);
    if (t == null || t.isEmpty()) return "";
    int nl = t.indexOf('\n');
    String line = (nl == -1 ? t : t.substring(0, nl)).trim();
    if (line.length() <= TITLE_LENGTH) return line;
    int space = line.lastIndexOf(' ', TITLE_LENGTH);
    return line.substring(0, space > 0 ? space : TITLE_LENGTH) + "...";
  }

}
