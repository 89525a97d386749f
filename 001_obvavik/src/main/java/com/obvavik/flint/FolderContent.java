package com.obvavik.flint;

import com.obvavik.base.GroupProperties;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.URIRule;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.obvavik.flint.IndexException;
import org.obvavik.flint.api.Content;
import org.obvavik.flint.api.ContentType;
import org.obvavik.flint.content.DeleteRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexable content for one folder, keyed by its URI id. Whether the folder counts as deleted and
 * its PSML stream are looked up lazily, on first need.
 */
public final class FolderContent implements Content {
	private static final Logger LOGGER = LoggerFactory.getLogger(FolderContent.class);

	/**
	 * The database ID of the folder.
	 */
	private final Long _id;

	/**
	 * The database ID of the group.
	 */
	private final Long _groupID;

	/**
	 * Has the content been resolved?
	 */
	private boolean resolved = false;

	/**
	 * Has the folder been deleted?
	 */
	private boolean deleted = false;

	/**
	 * The stream to return in place of the initial stream.
	 */
	private InputStream contentStream = null;

	/**
	 * Creates a new instance of {@link FolderContent}.
	 *
	 * @param id
	 * @param groupID
	 */
	public FolderContent(Long id, Long groupID) {
		// Ids are stored as given. getContentID calls toString on _id, so a null id fails there.
		this._id = id;
		this._groupID = groupID;
	}

	@Override
	public String getContentID() {
		return this._id.toString();
	}

	@Override
	public ContentType getContentType() {
		return PSContentType.FOLDER;
	}

	@Override
	public InputStream getSource() {
		// getSource and isDeleted both trigger resolve; whichever runs first pays for the database
		// lookup.
		if (!this.resolved) {
			resolve();
		}
		// A deleted folder never yields a stream, even if one was resolved.
		if (this.deleted) return null;
		return this.contentStream;
	}

	@Override
	public File getFile() throws IndexException {
		return null;
	}

	@Override
	public String getMediaType() {
		return "application/vnd.obvavik.folder";
	}

	@Override
	public boolean isDeleted() {
		if (!this.resolved) {
			resolve();
		}
		return this.deleted;
	}

	@Override
	public DeleteRule getDeleteRule() {
		return DeleteRules.newFolderDeleteRule(this._id);
	}

	/**
	 * Resolve the entire content.
	 */
	private void resolve() {
		// Runs at most once. resolved is set in the finally, so a failed lookup is not retried and
		// leaves whatever state was reached.
		if (this.resolved) return;
		Database db = null;
		Transaction tr = null;
		try {
			db = Database.open();
			try {
				tr = new Transaction(db);
				tr.begin();
				URI uri = DatabaseQuery.getURIById(db, this._id);
				// A missing URI, or any path containing "/archive/", counts as deleted.
				this.deleted = uri == null || uri.getDecodedPath().indexOf("/archive/") != -1;
				Group defGroup = uri == null ? null : URIRule.getDefaultGroupForURI(uri);
				if (defGroup != null) {
					String sitePrefix = TemplateConstants.get("sitePrefix");
					// For example, sitePrefix "/ps" and group "x-y" give the prefix
					// "/ps/x/y/archive/".
					if (uri.getPath().startsWith(sitePrefix+"/"+defGroup.getName().replace('-', '/')+"/archive/")) {
						this.deleted = true;
					} else {
						Properties props = GroupProperties.get(db, defGroup);
						String ignoreFolders = (String) props.get("indexIgnoreFolders");
						List<String> indexIgnoreFolders = null;
						if (ignoreFolders != null) {
							// The property is a comma list with an optional space after each
							// comma, so "a, b,c" gives a, b and c. An absent property ignores
							// nothing.
							indexIgnoreFolders = Arrays.asList(ignoreFolders.split(", ?"));
						} else {
							indexIgnoreFolders = new ArrayList<>();
						}
						for (String folder : indexIgnoreFolders) {
							// The trailing slash stops folder "a" from matching a path under "ab".
							if (uri.getPath().startsWith(sitePrefix+"/"+defGroup.getName().replace('-', '/')+"/"+folder+"/")) {
								this.deleted = true;
								break;
							}
						}
					}
				}
				if (!this.deleted) {
					// Content is resolved under the group from _groupID, not the default group of
					// the URI.
					Group group = DatabaseQuery.getGroupById(db, this._groupID);
					// resolve document to PSML and get back correspondant input stream
					DocumentContentResolver psmlResolver = new DocumentContentResolver(this._id, group.getName());
					psmlResolver.setPSMLFormat(true); // we want it as PSML
					this.contentStream = psmlResolver.getContent(db);
				}
				tr.commit();
			} catch (URIException ex) {
				// File probably deleted during the time we fetched it. Re-try once.
				Thread.sleep(200);
				// After a URIException, the URI is looked up once more after 200 ms. If it still
				// exists, the error is rethrown and then logged below. If it is gone, the folder
				// is flagged deleted.
				URI uri = DatabaseQuery.getURIById(db, this._id);
				if (uri != null) {
					if (tr != null) tr.abort();
					throw ex;
				} else {
					tr.commit();
					this.deleted = true; // Flag this as deleted so it's removed from the index
				}
			} finally {
				// The connection is closed on every path out of the inner block.
				db.close();
				db = null;
			}
		} catch (Throwable t) {
			// Every failure, Throwable included, is logged and swallowed. Callers only see the
			// deleted flag and the stream.
			LOGGER.warn("Failed to resolve content", t);
		} finally {
			this.resolved = true;
		}
	}

}
