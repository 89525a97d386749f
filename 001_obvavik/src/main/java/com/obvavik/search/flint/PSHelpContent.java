package com.obvavik.search.flint;

import com.obvavik.common.properties.Settings;
import com.obvavik.flint.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.obvavik.flint.api.Content;
import org.obvavik.flint.api.ContentType;
import org.obvavik.flint.content.DeleteRule;
import org.obvavik.flint.query.SearchQuery;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A built-in help document (PSML under <code>WEB-INF/help</code>), as content of the help index.
 *
 * <p>Its content ID is its path from the help folder, with '%' and '-' escaped as "%25" and "%2D" so
 * that the index log does not read it as a comment ID; the ID {@link #ALL} stands for every help
 * document, deleted to clear the index.
 */
public final class PSHelpContent implements Content {

  /**
   * The folder of the built-in help documents (PSML): <code>WEB-INF/help</code> of the web app.
   */
  public static final File CONTENT_ROOT = new File(Settings.getContextPath(), "WEB-INF" + File.separator + "help");

  /**
   * The content type of help documents (their <code>pstype</code> in the index is "help").
   */
  public enum Type implements ContentType {
    /** A help document. */
    HELP
  }

  /**
   * The content ID of all help documents.
   */
  public static final String ALL = "*";

  private final String _id;

  /**
   * @param contentID the content ID of a help document (see {@link #toContentID(String)}) or {@link #ALL}
   */
  public PSHelpContent(String contentID) {
    this._id = contentID;
  }

  /**
   * @param path the path of a help document from the help folder, '/'-separated
   * @return its content ID
   */
  public static String toContentID(String path) {
    return path.replace("%", "%25").replace("-", "%2D");
  }

  /**
   * @return the path of this document from the help folder
   */
  public String getPath() {
    return this._id.replace("%2D", "-").replace("%25", "%");
  }

  @Override
  public String getContentID() {
    return this._id;
  }

  @Override
  public ContentType getContentType() {
    return Type.HELP;
  }

  @Override
  public InputStream getSource() {
    return null;
  }

  @Override
  public File getFile() {
    return new File(CONTENT_ROOT, getPath());
  }

  @Override
  public String getMediaType() {
    return "application/vnd.obvavik.psml+xml";
  }

  @Override
  public boolean isDeleted() {
    return ALL.equals(this._id) || !getFile().isFile();
  }

  @Override
  public DeleteRule getDeleteRule() {
    BooleanQuery query = new BooleanQuery();
    query.add(new TermQuery(new Term(Constants.PSTYPE_FIELD_NAME, "help")), Occur.MUST);
    if (!ALL.equals(this._id)) query.add(new TermQuery(new Term(Constants.PSID_FIELD_NAME, getPath())), Occur.MUST);
    return new DeleteRule(new HelpQuery(query));
  }

  /**
   * The query of the documents to replace or delete.
   */
  private static final class HelpQuery implements SearchQuery {

    private final Query _query;

    HelpQuery(Query query) {
      this._query = query;
    }

    @Override
    public Query toQuery() {
      return this._query;
    }

    @Override
    public Sort getSort() {
      return null;
    }

    @Override
    public boolean isEmpty() {
      return false;
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("delete-query");
      xml.attribute("query", this._query.toString());
      xml.closeElement();
    }
  }

}
