package com.obvavik.thread;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.uri.URILocker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Background task that recomputes which groups can see the XLinks (edits, versions, workflows,
 * XRefs, properties) of a group's documents. It follows the group properties shareDocumentEdits
 * and shareXrefsWithTarget and reports progress through total and current.
 */
public final class ApplySharingThread extends ProcessThread {

	// Fields
	// ------------------------------------------------------------------------------------------

	private static final int MAX_XLINKS_PER_COMMIT = 1000;

	private int total = 0;
	private int current = 0;

	/**
	 * Only one scope is used. process checks owned GroupURI, then non-default GroupURI, then
	 * non-default URI, and covers the whole group when all three are null.
	 */
	private Long ownGuriId = null;
	private Long guriId = null;
	private Long uriId = null;

	// Setters
	// ------------------------------------------------------------------------------------------

	public void setOwnedGuri(Long guriId) {
		ownGuriId = guriId;
	}

	public void setNonDefaultGuri(Long guriId) {
		this.guriId = guriId;
	}

	public void setNonDefaultUri(Long uriId) {
		this.uriId = uriId;
	}

	// Constructor
	// ------------------------------------------------------------------------------------------

	private ApplySharingThread(String username, Group group) {
		super(username, "Applying sharing", group);
	}

	// ThreadProcess implementation
	// -----------------------------------------------------------------------------------

	@Override
	public void process() {
		// Open database
		Database db;
		try {
			db = Database.open();
		} catch (OpenDatabaseException ex) {
			fail("Failed to open database: " + ex.getMessage());
			complete("");
			return;
		}
		Transaction tr = new Transaction(db);
		String spath = null;
		try {
			tr.begin();

			Group group = DatabaseQuery.getGroupById(db, getGroupID());

			List<URI> toIndex = new ArrayList<>();

			// Get properties
			boolean shareEdits;
			try {
				// Only the exact string "true" turns the option on, and a missing property
				// defaults to "false".
				shareEdits = "true".equals(GroupProperties.get(db, group).getProperty("shareDocumentEdits", "false"));
			} catch (IOException e) {
				fail("Failed to find value of group property shareDocumentEdits: " + e.getMessage());
				tr.abort();
				return;
			}
			boolean shareWithTarget;
			try {
				shareWithTarget = "true"
						.equals(GroupProperties.get(db, group).getProperty("shareXrefsWithTarget", "false"));
			} catch (IOException e) {
				fail("Failed to find value of group property shareXrefsWithTarget: " + e.getMessage());
				tr.abort();
				return;
			}
			GroupURI own_guri = null;
			// Find non-default GURI
			GroupURI non_default_guri = null;
			// Find non-default URI
			URI non_default_uri = null;

			// used for getting the lock for this action
			String path = null;
			if (this.ownGuriId != null) {
				own_guri = DatabaseQuery.getGroupURIById(db, this.ownGuriId);
				if (own_guri == null) {
					fail("Failed to find GroupURI with ID: " + this.ownGuriId);
					tr.abort();
					return;
				}
				path = GroupURIs.truncatePath(own_guri.getPath());

			} else if (this.guriId != null) {
				non_default_guri = DatabaseQuery.getGroupURIById(db, this.guriId);
				if (non_default_guri == null) {
					fail("Failed to find GroupURI with ID: " + this.guriId);
					tr.abort();
					return;
				}
				// Make sure that the GroupURI is not the default GroupURI of a group
				Group def_group = GroupURIRule.getDefaultGroup(db, non_default_guri);
				if (def_group != null) {
					fail("GroupURI with ID: " + this.guriId + " is in the default GroupURI for group: "
							+ def_group.getName());
					tr.abort();
					return;
				}
				path = GroupURIs.truncatePath(non_default_guri.getPath());
			} else if (this.uriId != null) {
				non_default_uri = DatabaseQuery.getURIById(db, this.uriId);
				if (non_default_uri == null) {
					fail("Failed to find URI with ID: " + this.uriId);
					tr.abort();
					return;
				}
				// Make sure that the URI is not within a default folder
				Group def_group = URIRule.getDefaultGroupForURI(non_default_uri);
				if (def_group != null) {
					fail("URI with ID: " + this.uriId + " is in the default GroupURI for group: " + def_group.getName());
					tr.abort();
					return;
				}
				path = non_default_uri.getPath();
			} else {
				// In the group-wide scope the lock covers the group's site folder, with hyphens in
				// the group name mapped to path separators. For example, group "acme-docs" locks
				// sitePrefix + "/acme/docs".
				path = TemplateConstants.get("sitePrefix") + '/' + group.getName().replace('-', '/');
			}

			File sourceFile = new File(URIRule.getRealPath(Settings.getContextPath(), path));

			// Check if already locked folder
			String otherThreadID = null;
			try {
				// The canonical path is the lock key, so one folder reached through different
				// relative paths maps to a single lock.
				spath = sourceFile.getCanonicalPath();

				// Find any existing lock on the file, and take it in the same step if there is none;
				// the finally block releases it
				synchronized (URILocker.class) {
					otherThreadID = URILocker.getLocker(spath);
					if (otherThreadID == null) URILocker.lock(spath, getThreadID());
				}
			} catch (IOException ex) {
				updateStatus(ProcessStage.Status.WARNING,
						"Failed to check if file " + path + " is locked: " + ex.getMessage());
			}
			// if there is a locker (move operation for example), report an
			// error and abort
			if (otherThreadID != null) {
				updateStatus(ProcessStage.Status.ERROR,
						"There is already a move/archive/share action running within this context (" + path + ").");
				tr.abort();
				spath = null;
				return;
			}

			if (!applyShareEdits(db, tr, group, own_guri, non_default_guri, non_default_uri, shareEdits, shareWithTarget,
					toIndex)) {
				// failed or cancelled
				tr.abort();
				return;
			}
			if (this.wasCancelled()) {
				tr.abort();
				return;
			}
			// Group-wide XRef sharing runs only for the group and owned GroupURI scopes. A
			// non-default folder or URI is handled entirely by applyShareEdits.
			if (non_default_guri == null && non_default_uri == null
					&& !applyShareXRefs(db, tr, group, shareEdits, shareWithTarget, toIndex)) {
				// cancelled
				tr.abort();
				return;
			}

			// Sharing changes are committed before the index batch is queued. The batch then runs
			// in a new transaction that is committed on its own.
			tr.commitAndStart();

			// Submit to index for update
			ChangesManager changes = ChangesManager.getInstance();
			String batch = "Applying share options on group " + group.getName();
			changes.startBatch(db, batch);
			for (URI u : toIndex) {
				changes.modifyURI(db, batch, u);
			}
			changes.completeBatch(db, batch);

			tr.commit();

		} catch (StartTransactionException e) {
			fail("Failed to start transaction");
			tr.abort();
			return;
		} catch (DatabaseException e) {
			fail("Failed to communicate with database: " + e.getMessage());
			tr.abort();
			return;
		} finally {
			db.close();
			db = null;
			if (spath != null)
				URILocker.unlock(spath);
			complete("Successfully applied sharing options");
		}

	}

	/**
	 * Return true if all were successful, false if one or more failed.
	 */
	private boolean applyShareEdits(Database db, Transaction tr, Group group, GroupURI own_guri, GroupURI guri,
			URI uri, boolean shareEdits, boolean shareXRefs, List<URI> toIndex) throws DatabaseException {

		// Returns false on cancellation or when the group has no default GroupURI, and the caller
		// aborts in both cases. Intermediate commits every MAX_XLINKS_PER_COMMIT changed XLinks
		// stay in place, so an abort only rolls back work done since the last commit.
		updateStatus(ProcessStage.Status.INPROGRESS, "Computing shared documents");
		Collection<URI> uris = null;
		if (own_guri != null) {
			uris = DatabaseQuery.getURIsByGroupURIPSML(db, own_guri);
		} else if (guri != null) {
			uris = DatabaseQuery.getURIsByGroupURIPSML(db, guri);
		} else if (uri != null) {
			uris = new ArrayList<>();
			uris.add(uri);
		} else { // update shared documents
			GroupURI dguri = GroupURIRule.getDefaultGroupURI(group);
			if (dguri == null) {
				fail("Failed to load default Group Folder");
				return false;
			}
			// Get all shared documents
			uris = DatabaseQuery.getURIsByGroupURISharedPSML(db, dguri, group);
		}
		updateStatus(ProcessStage.Status.INPROGRESS, "Found " + uris.size() + " shared document" + plural(uris.size()));
		this.total = uris.size();

		// Store the IDs of the XLinks that were already processed
		Collection<Long> processed_xls = new ArrayList<>();
		int xlink_count = 0;

		for (URI u : uris) {

			this.current++;

			// Get ALL XLinks
			Collection<XLink> xlinks = null;
			// True for the group-wide and owned GroupURI scopes, where both outgoing and internal
			// incoming XRefs have to be recomputed.
			if (guri == null && uri == null) {
				// It has to be detailed here because we don't know which is
				// internal/external and which is outgoing/incoming
				xlinks = DatabaseQuery.getXLinksByURIGroupEditsOutgoingXRefsAndInternalIncomingXRefs(db, u, group);
			} else {
				// Faster query when it is only in one direction
				xlinks = DatabaseQuery.getXLinksByURIGroupEditsOutgoingXRefs(db, u, group);
			}

			// Add the current XLink as well as the replies
			XLink cxl = u.getXLink();
			if (cxl != null) {
				// The document's own properties XLink and its property replies are always
				// re-shared. Publication replies are re-shared only when they already belong to
				// the group.
				if ("uri-properties".equals(cxl.getContentRole()))
					xlinks.add(cxl);
				Collection<XLink> replies = cxl.getRepliesCol();
				for (XLink reply : replies) {
					if ("uri-properties".equals(reply.getContentRole()))
						xlinks.add(reply);
					else if ("publication".equals(reply.getContentRole()) && XLinkRule.belongsToGroup(reply, group)) {
						xlinks.add(reply);
					}
				}
			}

			if (this.wasCancelled())
				return false;

			String plural = xlinks.size() == 1 ? "" : "s";
			String log = xlinks.isEmpty() ? "No edits/versions/workflows/xrefs/properties to update for URI " + u.getId()
					: "Updating " + xlinks.size() + " edit" + plural + "/version" + plural + "/workflow" + plural + "/XRef"
							+ plural + "/properties for URI " + u.getId();
			updateStatus(ProcessStage.Status.INPROGRESS, log);

			// Now we share the XLinks as expected
			for (XLink xl : xlinks) {
				// The other URI linked by the XLink
				URI u2 = null;
				boolean reverselink = true;

				// Ignore XLinks without a content role
				if (xl.getContentRole() == null) {
					continue;
				}

				// The new set of groups
				Collection<Group> newGroups = new ArrayList<>();
				// Admin is always in the new set, so the set is never empty.
				newGroups.add(DatabaseQuery.getGroupByName(db, "admin"));

				// For ordinary XLinks
				if (xl.getContentRole().equals("uri-properties")) {
					// 1/ This is a property so we should simply include all
					// groups from the URI
					newGroups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, u.getId()));
				} else if (xl.getContentRole().startsWith("Documentation")
						|| "publication".equals(xl.getContentRole()) || "Workflow".equals(xl.getContentRole())) {
					// 2/ "Documentation" or "publication" or "Workflow"
					// ...means shareEdits
					// ON = URI is shared to every group that the threads has
					// access to
					// OFF = URI is shared only to the group that its thread
					// belongs to
					if (shareEdits) {
						newGroups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, u.getId()));
					} else {
						newGroups.add(group);
					}
				} else {
					for (LocatorForXLink lfx : xl.getLocatorsForXLinkCol()) {
						URI locator_uri = lfx.getLocator().getURI();

						// 3/ Locators pointing to another URI are kept as the
						// other end of the XLink
						if (!u.equals(locator_uri)) {
							u2 = locator_uri;
							continue;
						}

						// 4/ Locators with an xref-source role follow
						// shareEdits
						if (lfx.getRole().startsWith("xref-source")) {
							if (lfx.getRole().equals("xref-source")) {
								// Only the exact role "xref-source" marks a one-way link. Longer
								// roles starting with it leave reverselink true, so the target's
								// groups can still be added below.
								reverselink = false;
							}
							// ...means shareEdits
							if (shareEdits) {
								newGroups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, u.getId()));
							} else {
								newGroups.add(group);
							}
						}
						// 5/ Other locators follow shareXRefs
						else {
							if (shareXRefs) {
								newGroups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, u.getId()));
							} else {
								newGroups.add(group);
							}
						}
					}

					// 6/ Everything in the target should be handled with
					// additional (especially when in the destination group of
					// the guri)
					if ((guri != null || uri != null) && shareXRefs && u2 != null && reverselink) {
						// anything within the target group should concern the
						// target of the destination group
						newGroups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, u2.getId()));
					}
				}

				if (this.wasCancelled())
					return false;

				// Only update if new set contains something new
				Collection<Group> oldGroups = XLinkRule.getGroups(xl);

				// Keep the existing groups for XLinks already processed or
				// when processing a single guri/uri
				if (processed_xls.contains(xl.getId()) || guri != null || uri != null) {
					newGroups.addAll(oldGroups);
				}

				// if we can't have any group, don't do anything
				if (!newGroups.isEmpty() && GroupRule.areGroupsDifferent(newGroups, oldGroups)) {
					xlink_count++;

					XLinkRule.modifyGroups(db, xl, newGroups);

					// update the replies
					if (!xl.getContentRole().equals("uri-properties"))
						for (XLink reply : xl.getRepliesCol())
							XLinkRule.modifyGroups(db, reply, newGroups);

					Date change_date = new Date();
					u.setLastModified(change_date);
					// Only u is queued for indexing; u2 just gets a new modified date.
					if (!toIndex.contains(u))
						toIndex.add(u);

					if (u2 != null)
						u2.setLastModified(change_date);

					if (this.wasCancelled())
						return false;
				}
				processed_xls.add(xl.getId());

				// Only modified XLinks are counted. For example, 2500 changes commit after the
				// 1000th and the 2000th, and process commits the rest.
				if (xlink_count >= MAX_XLINKS_PER_COMMIT) {
					updateStatus(ProcessStage.Status.INPROGRESS, "Committing modifications to database");
					tr.commitAndStart();
					xlink_count = 0;
				}
			}
			if (this.wasCancelled())
				return false;

		}

		return true;
	}

	/**
	 * Return true if all were successful, false if cancelled.
	 */
	private boolean applyShareXRefs(Database db, Transaction tr, Group group, boolean shareEdits, boolean shareXRefs,
			List<URI> toIndex) throws DatabaseException {
		// Returns false only on cancellation. XRefs whose current groups do not include this group
		// are skipped.
		updateStatus(ProcessStage.Status.INPROGRESS, "Computing XRefs to share");

		// Compute the XRefs to update
		Collection<XLink> xrefs = DatabaseQuery.getXLinksByGroupSharedXRefs(db, group);
		if (this.wasCancelled())
			return false;

		int size = xrefs.size();
		updateStatus(ProcessStage.Status.INPROGRESS,
				"Found " + size + " XRef" + plural(size) + " to " + (shareXRefs ? "" : "un") + "share");

		Group admin = DatabaseQuery.getGroupByName(db, "admin");
		this.total = xrefs.size();
		// Progress restarts for this second pass and now counts XRefs.
		this.current = 0;
		int xlink_count = 0;

		for (XLink xl : xrefs) {
			this.current++;

			Collection<Group> oldGroups = XLinkRule.getGroups(xl);

			// Must contain the group
			if (!GroupRule.containsGroup(oldGroups, group)) {
				continue;
			}

			// Check whether the xref-target/xref-source should also be shared
			Collection<Group> newGroups = new ArrayList<>();

			URI source = null;
			URI target = null;
			boolean reverselink = true;

			for (LocatorForXLink lfx : xl.getLocatorsForXLinkCol()) {

				// xref-source
				if (lfx.getRole().startsWith("xref-source")) {
					if (lfx.getRole().equals("xref-source")) {
						reverselink = false;
					}

					// If several locators share a role, the last one sets source or target.
					source = lfx.getLocator().getURI();

					if (shareEdits && source != null) {
						newGroups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, source.getId()));
					} else {
						// Without shareEdits, or when the source locator has no URI, only this
						// group is added.
						newGroups.add(group);
					}
				} else {
					target = lfx.getLocator().getURI();
				}
			}

			if (shareXRefs && target != null && reverselink) {
				newGroups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, target.getId()));
			}

			// The admin group should always be included
			if (!newGroups.contains(admin)) {
				newGroups.add(admin);
			}

			// Need to update if different
			if (GroupRule.areGroupsDifferent(oldGroups, newGroups)) {
				xlink_count++;

				// The logged count leaves out admin. For example, admin plus two groups logs
				// "Setting 2 groups".
				size = newGroups.size() - 1;
				updateStatus(ProcessStage.Status.INPROGRESS,
						"Setting " + size + " group" + plural(size) + " for XRef " + xl.getId());

				if (this.wasCancelled())
					return false;

				XLinkRule.modifyGroups(db, xl, newGroups);
				if (source != null) {
					source.setLastModified(new Date());
					if (!toIndex.contains(source))
						toIndex.add(source);
				}
				if (target != null) {
					target.setLastModified(new Date());
					if (!toIndex.contains(target))
						toIndex.add(target);
				}
			}
			if (this.wasCancelled())
				return false;

			if (xlink_count >= MAX_XLINKS_PER_COMMIT) {
				updateStatus(ProcessStage.Status.INPROGRESS, "Committing modifications to database");
				tr.commitAndStart();
				xlink_count = 0;
			}
		}

		return true;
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

	// Others
	// ----------------------------------------------------------------------------------------------------

	public static ApplySharingThread newInstance(String username, Group group) {
		return new ApplySharingThread(username, group);
	}

	// Internal
	// ----------------------------------------------------------------------------------------------------

	private static String plural(int size) {
		return size == 1 ? "" : "s";
	}

}
