package com.obvavik.flint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.obvavik.flint.content.DeleteRule;
import org.obvavik.flint.query.SearchQuery;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Provides utilities for creating delete rules
 *
 */
public class DeleteRules {

  /**
   * Prevents instantiation.
   */
  private DeleteRules() {
  }

  /**
   * Create a new delete rule for the given folder with the specified ID.
   *
   * @param uriid The ID of the folder.
   * @return the new delete rule
   */
  public static DeleteRule newFolderDeleteRule(Long uriid) {
    return newDeleteRule(uriid, Collections.singletonList(Constants.FOLDER_PSTYPE));
  }

  /**
   * Create a new delete rule for the given URL with the specified ID.
   *
   * @param uriid The ID of the URL.
   * @return the new delete rule
   */
  public static DeleteRule newURLDeleteRule(Long uriid) {
    return newDeleteRule(uriid, Collections.singletonList(Constants.URL_PSTYPE));
  }

  /**
   * Create a new delete rule for the given document with the specified ID.
   *
   * @param uriid The ID of the document.
   * @return the new delete rule
   */
  public static DeleteRule newDocumentDeleteRule(Long uriid) {
    return newDeleteRule(uriid, Constants.DOCUMENT_PSTYPES);
  }

  /**
   * Create a new delete rule for a comment
   *
   * @param xlinkid The id of the xlink
   * @return the new delete rule
   */
  public static DeleteRule newCommentDeleteRule(Long xlinkid) {
    return newDeleteRule(xlinkid, Constants.COMMENT_PSTYPES);
  }

  /**
   * Create a new delete rule for a task
   *
   * @param xlinkid The id of the xlink
   * @return the new delete rule
   */
  public static DeleteRule newTaskDeleteRule(Long xlinkid) {
    return newDeleteRule(xlinkid, Constants.TASK_PSTYPES);
  }

  /**
   * Returns a delete rule to delete all releases for a document with a given id.
   *
   * @param uriID The <code>psid</code> associated to the release.
   *
   * @return The delete query.
   */
  public static DeleteRule newDeleteAllDocumentReleasesQuery(Long uriID) {
    // The true flag selects the documentversion type and the document type list.
    return new DeleteRule(new DeleteRuleQuery(uriID, null, true));
  }

  /**
   * Returns a delete rule to delete specific releases for a document with a given id.
   *
   * @param uriID The <code>psid</code> associated to release.
   * @param releaseID The <code>psversionid</code> associated with release to delete.
   *
   * @return The delete query.
   */
  public static DeleteRule newDeleteSingleDocumentReleaseQuery(Long uriID, Long releaseID) {
    return new DeleteRule(new DeleteRuleQuery(uriID, releaseID, true));
  }

  /**
   * Returns a delete rule to delete all releases for a URL with a given id.
   *
   * @param uriID The <code>psid</code> associated to the release.
   *
   * @return The delete query.
   */
  public static DeleteRule newDeleteAllURLReleasesQuery(Long uriID) {
    // The false flag selects the urlversion type and the url type.
    return new DeleteRule(new DeleteRuleQuery(uriID, null, false));
  }

  /**
   * Returns a delete rule to delete specific releases for a URL with a given id.
   *
   * @param uriID The <code>psid</code> associated to release.
   * @param releaseID The <code>psversionid</code> associated with release to delete.
   *
   * @return The delete query.
   */
  public static DeleteRule newDeleteSingleURLReleaseQuery(Long uriID, Long releaseID) {
    return new DeleteRule(new DeleteRuleQuery(uriID, releaseID, false));
  }

  /**
   * Matches entries whose psid equals the ID and whose pstype is any one of the given types. Every
   * caller here passes at least one type.
   */
  private static DeleteRule newDeleteRule(Long id, List<String> types) {
    // The query to delete the document and its children
    DeleteRuleQuery query = new DeleteRuleQuery(id);
    for (String type : types) {
      query.addType(type);
    }
    return new DeleteRule(query);
  }

  /**
   * A owner Delete Rule query builder.
   *
   * <p>This delete rule is used to identify which items in a Lucene should be deleted
   * for the specified owner if a URI is deleted.
   *
   */
  private static final class DeleteRuleQuery implements SearchQuery, XMLWritable {

    /**
     * The types that need to be deleted
     */
    private List<String> pstypes = new ArrayList<String>();

    /**
     * The obvavik id.
     */
    private Long psid = null;

    /**
     * The obvavik release id.
     */
    private Long releaseid = null;

    /**
     * The obvavik uri id
     */
    private Long uriid = null;

    /**
     * Indicates if we want to delete a release (URL or document)
     */
    private final boolean isRelease;

    /**
     * Indicates if we want to delete a document or URL release
     */
    private final boolean isDocumentRelease;

    /**
     * The actual query produced by this query builder.
     */
    private BooleanQuery query = null;

    /**
     * Allows to Delete specific releases for a document or URL.
     * If releaseID is null, then delete all releases for uriID.
     * @param uriID The uri id
     * @param releaseID The release id (can be <code>null</code>)
     * @param document <code>true</code> if trying to delete document release, <code>false</code> to delete URL release
     */
    public DeleteRuleQuery(Long uriID, Long releaseID, boolean document) {
      this.isRelease = true;
      this.uriid = uriID;
      this.releaseid = releaseID;
      this.isDocumentRelease = document;
    }

    /**
     * Allows to Delete Any URL or Document corresponding to the specified psid
     * @param id The uri id/psid
     */
    public DeleteRuleQuery(Long id) {
      // Plain delete: the ID must not be null, because toQuery converts it with Long.toString.
      this.psid = id;
      this.isRelease = false;
      this.isDocumentRelease = false;
    }

    /**
     * Adds a ObvaVik type for this delete query.
     *
     * @param type The page seeder type to include in the query (excluding wildcards)
     */
    public void addType(String type) {
      this.pstypes.add(type);
    }

    @Override
    public Sort getSort() {
      return null;
    }

    @Override
    public boolean isEmpty() {
      // Always reported as non-empty, so the rule is never treated as having nothing to match.
      return false;
    }

    @Override
    public Query toQuery() {
      // The query is built once and cached. Types added after the first call to toQuery are not
      // included.
      if (this.query == null) {
        this.query = new BooleanQuery();
       if (!this.isRelease) {
          // Find the document with the corresponding psid
          this.query.add(new TermQuery(new Term(Constants.PSID_FIELD_NAME, Long.toString(this.psid))), Occur.MUST);
          // Types are SHOULD clauses inside a MUST clause, so at least one type has to match.
          BooleanQuery pstypesQ = new BooleanQuery();
          for (String pstype : this.pstypes) {
            pstypesQ.add(new TermQuery(new Term(Constants.PSTYPE_FIELD_NAME, pstype)), Occur.SHOULD);
          }
          this.query.add(pstypesQ, Occur.MUST);
        } else {
          String versionType = this.isDocumentRelease ? Constants.DOCUMENT_VERSION_PSTYPE : Constants.URL_VERSION_PSTYPE;
          // A release ID narrows the match to that version ID and version type. The uri ID is not
          // used in this branch.
          if (this.releaseid != null) {
            // Find original version for specific releaseID
            this.query.add(new TermQuery(new Term(Constants.PSVERSIONID_FIELD_NAME, Long.toString(this.releaseid))), Occur.MUST);
            this.query.add(new TermQuery(new Term(Constants.PSTYPE_FIELD_NAME, versionType)), Occur.MUST);
          } else {
            // First query to find the original version. This is used to find when xdb:create-release was used.
            BooleanQuery originalVersionQuery = new BooleanQuery();
            // The original version is indexed under "<id>#version". For example, uri ID 42 gives
            // psid "42#version".
            originalVersionQuery.add(new TermQuery(new Term(Constants.PSID_FIELD_NAME, Long.toString(this.uriid) + "#version")), Occur.MUST);
            originalVersionQuery.add(new TermQuery(new Term(Constants.PSTYPE_FIELD_NAME, versionType)), Occur.MUST);
            // With only SHOULD clauses at the top level, an entry matches if either sub-query
            // matches.
            this.query.add(originalVersionQuery, Occur.SHOULD);

            // Second query to find the other psml releases or pdf. This is used when xdb:collect was used to archive a document version.
            BooleanQuery allReleasesQuery = new BooleanQuery();
            allReleasesQuery.add(new TermQuery(new Term(Constants.PSID_FIELD_NAME, Long.toString(this.uriid))), Occur.MUST);
            if (this.isDocumentRelease) {
              BooleanQuery documentTypesQuery = new BooleanQuery();
              for (String documentReleaseType : Constants.DOCUMENT_PSTYPES) {
                documentTypesQuery.add(new TermQuery(new Term(Constants.PSTYPE_FIELD_NAME, documentReleaseType)), Occur.SHOULD);
              }
              allReleasesQuery.add(documentTypesQuery, Occur.MUST);
            } else {
              allReleasesQuery.add(new TermQuery(new Term(Constants.PSTYPE_FIELD_NAME, Constants.URL_PSTYPE)), Occur.MUST);
            }
            this.query.add(allReleasesQuery, Occur.SHOULD);
          }
        }
      }
      return this.query;
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("delete-query");
      if (this.query != null) {
        // The query appears in the XML only after toQuery has been called.
        xml.attribute("query", this.query.toString());
      }
      xml.closeElement();
    }
  }
}
