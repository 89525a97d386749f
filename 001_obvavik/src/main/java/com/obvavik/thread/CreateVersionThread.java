/*
 * Creates version XLinks for PSML documents and queues each new version for indexing. The
 * documents are either every document under one folder URI or a batch of URI ids supplied through
 * addURI. process loads the author and working group named in the nested Version holder and
 * resolves the optional publication. It forces silent notification when there are too many
 * documents, creates one version per document with periodic commits, then starts an index batch
 * for the versions that were created. The total and current counters feed the progress element
 * written by addThreadElements and writeThreadElements.
 */
package com.obvavik.thread;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

public final class CreateVersionThread extends ProcessThread {

	// Fields
	// ------------------------------------------------------------------------------------------

	private static final int MAX_VERSION_NOTIFICATION_PSML = 20;

	/**
	 * Settings shared by every version created in this run; its notify field can be overwritten
	 * with SILENT during process.
	 */
	private final Version version;
	private int total = 0;
	private int current = 0;

	/**
	 * Id of the folder whose documents are versioned; null selects batch mode, which uses uriids
	 * instead.
	 */
	private final Long uriid;

	private final List<Long> uriids = new ArrayList<>();

	// Constructor
	// ------------------------------------------------------------------------------------------

	public CreateVersionThread(String username, Group group, URI uri, Version v) {
		// The uri argument is only read for its id and display title, and a null uri gives a
		// batch-mode thread.
		super(username, "Creating version for " + (uri == null ? "batch" : "folder " + uri.getDisplayTitle()), group);
		this.uriid = uri == null ? null : uri.getId();
		this.version = v;
	}

	/**
	 * Adds an URI to the list of URIs to create versions for.
	 *
	 * @param id the URI id
	 */
	public void addURI(Long id) {
		// Ids are kept in call order and not deduplicated, so a repeated id is loaded and
		// versioned again. This list is only read when no folder URI was given.
		this.uriids.add(id);
	}

	@Override
	public void process() {
		// Open database
		Database db;
		try {
			db = Database.open();
		} catch (OpenDatabaseException ex) {
			fail("Failed to open database: " + ex.getMessage());
			// complete is still called so the thread finishes even though nothing ran.
			complete("");
			return;
		}
		updateStatus(ProcessStage.Status.INPROGRESS, "Computing documents to process");

		Transaction tr = new Transaction(db);
		boolean withWarnings = false;
		int nbcreated = 0;

		try {

			tr.begin();

			// Load the objects
			Group group = DatabaseQuery.getGroupById(db, this.getGroupID());
			// Returning here leaves through the finally block, which closes the database and
			// completes with "No versions were created".
			Member author = this.version.authorid == null ? null
					: DatabaseQuery.getMemberById(db, this.version.authorid);
			if (author == null) {
				fail("Version has no valid author.");
				return;
			}
			Group wgroup = this.version.groupid == null ? null : DatabaseQuery.getGroupById(db, this.version.groupid);
			if (wgroup == null) {
				fail("Version has no valid group.");
				return;
			}
			Collection<URI> psmls;
			String batchName;
			if (this.uriid != null) {
				URI folder = DatabaseQuery.getURIById(db, this.uriid);
				// The URI must exist and have type "folder". Its documents are then found by
				// scheme, host, port and the folder path plus a trailing slash.
				if (folder == null || !"folder".equals(folder.getType())) {
					fail("URI " + this.uriid + " is not a valid folder URI.");
					return;
				}

				// Get list of PSML documents
				psmls = DatabaseQuery.getURIsBySchemeHostPortSubpath(db, folder.getScheme(), folder.getHost().getName(),
						folder.getPort(), folder.getPath() + "/", false);
				batchName = "Bulk version on folder " + folder.getDecodedPath();
			} else {
				if (this.uriids.isEmpty()) {
					fail("No objects to create version!");
					return;
				}
				psmls = new ArrayList<>();
				for (Long id : this.uriids) {
					URI uri = DatabaseQuery.getURIById(db, id);
					// Ids that do not resolve to a PSML document are reported as warnings and
					// skipped. batchName below still counts every id that was added, including the
					// skipped ones.
					if (URIRule.isPSML(uri)) {
						psmls.add(uri);
					} else {
						updateStatus(ProcessStage.Status.WARNING,
								"Ignoring URI " + id + " as it is not a valid PSML document");
					}
				}
				batchName = "Bulk version on batch with " + this.uriids.size() + " documents";
			}

			// Load the publication
			updateStatus(ProcessStage.Status.INPROGRESS, "Found " + psmls.size() + " documents.");
			XLink pubXLink = null;
			// The publication is looked up on the host of the first document only, and only when a
			// publication id was given and there is at least one document.
			if (this.version.publicationid != null && !psmls.isEmpty()) {
				Publication publication = DatabaseQuery.getPublicationByPublicationIDHost(db,
						this.version.publicationid, psmls.iterator().next().getHost());
				pubXLink = publication == null ? null
						: DatabaseQuery.getXLinkById(db, publication.getXLinkId());
			}
			// Check if we need to do notification
			int maxPSML = GlobalSettings.get("maxVersionNotifications", MAX_VERSION_NOTIFICATION_PSML);
			// With the default limit of 20, a run over 21 documents is forced to SILENT
			// notification and flagged with a warning.
			if (psmls.size() > maxPSML && this.version.notify != Notify.SILENT) {
				this.version.notify = Notify.SILENT;
				updateStatus(ProcessStage.Status.WARNING,
						"The notify parameter will be ignored as there were more than " + maxPSML
								+ " versions to create.");
				withWarnings = true;
			}

			// Create a version for each document
			this.total = psmls.size() * 2;
			this.current = 0;
			// Maps each document's URI id to the id of its new version XLink. Only successful
			// creations are recorded.
			Map<Long, Long> created = new HashMap<>();

			for (URI psml : psmls) {
				updateStatus(ProcessStage.Status.INPROGRESS, "Creating version for URI " + psml.getDecodedPath());
				XLink xl = null;
				try {
					xl = XLinkRule.createVersionXLink(db, psml, this.version.version, pubXLink, author,
							this.version.createdate,
							this.version.labels, this.version.content, wgroup, this.version.notify,
							this.version.is_reviewer, false);
				} catch (EmailException ex) {
					// When either exception is thrown, xl stays null, so the document also gets
					// the generic error below and is left out of created.
					updateStatus(ProcessStage.Status.WARNING,
							"The version has been added, however it could not be emailed to "
									+ "other group members. Error: " + ex.getMessage());
					withWarnings = true;
				} catch (FoundationException ex) {
					updateStatus(ProcessStage.Status.ERROR,
							RuleUtils.defaultValue(ex.getMessage(), "Failed to create version"));
					withWarnings = true;
				}
				if (xl != null) {
					created.put(psml.getId(), xl.getId());
				} else {
					withWarnings = true;
					updateStatus(ProcessStage.Status.ERROR, "Failed to create version");
				}
				if (this.wasCancelled()) {
					tr.abort();
					return;
				}
				// The post-increment compares the value before incrementing. Commits therefore
				// happen after the documents seen at current 0, 1000, 2000 and so on, starting
				// with the first document.
				if (this.current++ % 1000 == 0) {
					tr.commitAndStart();
				}
			}

			nbcreated = created.size();
			if (this.wasCancelled()) {
				tr.abort();
				return;
			}

			// Commits the last versions before the index batch and opens a new transaction for it.
			tr.commitAndStart();
			updateStatus(ProcessStage.Status.INPROGRESS, "Adding documents to index queue.");

			// Submit to index for update
			ChangesManager changes = ChangesManager.getInstance();
			changes.startBatch(db, batchName);
			// The URI and XLink are reloaded by id because the objects loaded earlier belong to
			// the committed transaction.
			for (Long uriid : created.keySet()) {
				URI psml = DatabaseQuery.getURIById(db, uriid);
				XLink xl = DatabaseQuery.getXLinkById(db, created.get(uriid));
				Collection<Group> gps = GroupRule.getEditGroups(db, group, psml);
				changes.createVersion(db, batchName, psml, xl, gps);
				this.current++;
			}
			changes.completeBatch(db, batchName);
			tr.commit();
			// Failed documents never reach the index loop, so current is set to total to show the
			// progress as finished.
			this.current = this.total;

		} catch (StartTransactionException e) {
			fail("Failed to start transaction");
			tr.abort();
		} catch (DatabaseException e) {
			fail("Failed to communicate with database: " + e.getMessage());
			tr.abort();
		} finally {
			db.close();
			db = null;
			// The message depends only on nbcreated, which stays 0 if the thread returned early.
			// With warnings, fail reports the message first and complete is still called
			// afterwards.
			String msg;
			if (nbcreated == 0)
				msg = "No versions were created";
			else if (nbcreated == 1)
				msg = "1 version was successfully created";
			else
				msg = nbcreated + " versions were successfully created "
						+ "- they will be available after indexing is completed";
			if (withWarnings) {
				fail(msg + " and there were some warnings and/or errors, see logs for more details.");
			}
			complete(msg + '.');
		}

	}

	// ProcessThread implementation
	// ----------------------------------------------------------------------------------

	@Override
	public void addThreadElements(XMLWriter xml) throws IOException {
		xml.openElement("progress", false);
		xml.attribute("total", this.total);
		xml.attribute("current", this.current);
		xml.closeElement();
	}

	@Override
	public void writeThreadElements(OutputPrinter out) {
		out.startObject("progress");
		out.field("total", this.total);
		out.field("current", this.current);
		out.endObject();
	}

	// Inner class
	// ----------------------------------------------------------------------------------------------------

	public static final class Version {

		// Fields
		// ----------------------------------------------------------------------------------------------------

		/**
		 * The actual version
		 */
		private final String version;

		/**
		 * The ID of the author
		 */
		private final Long authorid;

		/**
		 * The create date
		 */
		private Date createdate;

		/**
		 * The version labels
		 */
		private String[] labels;

		/**
		 * Is reviewer
		 */
		private final boolean is_reviewer;

		/**
		 * Group ID
		 */
		private final Long groupid;

		/**
		 * version content
		 */
		private final String content;

		/**
		 * notify method
		 */
		private Notify notify;

		/**
		 * Publication ID (optional)
		 */
		private final String publicationid;

		// Constructor
		// ----------------------------------------------------------------------------------------------------

		public Version(String v, Member a, Date cd, boolean isr, Group grp, String c,
				String[] l, Notify n, String p) {
			// Only the ids of the author and group are kept, so both arguments must be non-null.
			this.authorid = a.getId();
			this.createdate = cd;
			this.notify = n;
			this.is_reviewer = isr;
			this.content = c;
			this.groupid = grp.getId();
			this.labels = l;
			this.version = v;
			this.publicationid = p;
		}
	}
}
