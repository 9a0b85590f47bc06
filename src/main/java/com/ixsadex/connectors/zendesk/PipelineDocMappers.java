/*
 * Builds two kinds of pipeline documents from one page of Zendesk incremental-export data: one per
 * ticket and one per ticket comment. Each document copies scalar fields straight from the entity,
 * then enriches them by looking up referenced IDs (users, organizations, groups, brands) by linear
 * scan in the lists side-loaded on the same Incremental page. The ticket document also lists the
 * IDs of every comment passed in, which ties it to the comment documents built from that same
 * list. All methods are static and keep no state, so the caller decides the order in which
 * documents are emitted.
 */
package com.ixsadex.connectors.zendesk;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.zendesk.entity.Brand;
import com.ixsadex.zendesk.entity.Comment;
import com.ixsadex.zendesk.entity.Group;
import com.ixsadex.zendesk.entity.Organization;
import com.ixsadex.zendesk.entity.Ticket;
import com.ixsadex.zendesk.entity.User;
import com.ixsadex.zendesk.response.Incremental;

import java.util.Iterator;
import java.util.List;

/**
 * Turn Zendesk ticket/comment/meta-data into {@link PipelineDocument}s
 */
public class PipelineDocMappers {

	/**
	 * Produces the ticket document with ID "zdt_" plus the ticket ID, so ticket 42 becomes
	 * "zdt_42". The comments list must be non-null because its size and IDs are read; for a
	 * deleted ticket the fetcher passes an empty list, which gives a comment count of 0. The
	 * metric set and its four time objects are dereferenced without checks, so the ticket must
	 * carry them.
	 */
	public static PipelineDocument ticketToPipelineDoc(Ticket ticket, Incremental inc, List<Comment> comments) {

		
		PipelineDocument doc = new PipelineDocument("zdt_" + ticket.getTicketID());
		doc.setField("type_s", "ticket");
		doc.setField("ticket_comment_count_i", comments.size());
		// addField is called once per comment so the IDs accumulate under one field, whereas the
		// setField calls write a single value.
		for (Comment comment : comments) {
			doc.addField("ticket_comment_ids_ss", comment.getCommentID());
		}
		doc.setField("ticket_id_s", ticket.getTicketID());
		doc.setField("ticket_url_s", ticket.getUrl());
		doc.setField("ticket_external_id_s", ticket.getExternalID());
		doc.setField("ticket_type_s", ticket.getType());
		doc.setField("ticket_subject_t", ticket.getSubject());
		doc.setField("ticket_raw_subject_t", ticket.getRawSubject());
		doc.setField("ticket_description_t", ticket.getDescription());
		doc.setField("ticket_priority_s", ticket.getPriority());
		doc.setField("ticket_status_s", ticket.getStatus());
		doc.setField("ticket_recipient_s", ticket.getRecipient());

		// Each helper writes the referenced ID first and adds the resolved name only when that ID
		// is found in the page's side-loaded lists; an assignee ID 7 that is absent from
		// inc.getUsers() leaves just ticket_assignee_id_s = "7".
		applyRequesterMeta(ticket, inc, doc);
		applySubmitterMeta(ticket, inc, doc);
		applyAssigneeMeta(ticket, inc, doc);
		applyOrganizationMeta(ticket, inc, doc);
		applyGroupMeta(ticket, inc, doc);
		applyCollaboratorMeta(ticket, inc, doc);
		applyBrandMeta(ticket, inc, doc);

		doc.setField("ticket_forum_topic_id_s", ticket.getForumTopicID());
		doc.setField("ticket_problem_id_s", ticket.getProblemID());
		doc.setField("ticket_has_incidents_b", ticket.getHasIncidents());
		doc.setField("ticket_due_at_dt", ticket.getDueAt());
		doc.setField("ticket_tags_ss", ticket.getTags());
		doc.setField("ticket_sharing_agreement_ids_ss", ticket.getSharingAgreementIDs());
		doc.setField("ticket_followup_ids_ss", ticket.getFollowupIDs());

		doc.setField("ticket_created_at_dt", ticket.getCreatedAt());
		doc.setField("ticket_updated_at_dt", ticket.getUpdatedAt());

		// A rating is optional on a ticket, so its score is indexed only when one exists.
		Ticket.SatisfactionRating sRating = ticket.getSatisfactionRating();
		if (sRating != null) {
			doc.setField("ticket_satisfaction_rating_score_s", sRating.getScore());
		}

		Ticket.MetricSet metrics = ticket.getMetricSet();
		doc.setField("ticket_metrics_num_replies_i", metrics.getReplies());
		doc.setField("ticket_metrics_reply_time_in_minutes_i", metrics.getReplyTime().getCalendar());
		doc.setField("ticket_metrics_agent_wait_time_in_minutes_i", metrics.getAgentWaitTime().getCalendar());
		doc.setField("ticket_metrics_requester_wait_time_in_minutes_i", metrics.getRequesterWaitTime().getCalendar());
		doc.setField("ticket_metrics_on_hold_time_in_minutes_i", metrics.getOnHoldTime().getCalendar());

		return doc;
	}

	/**
	 * Resolves the brand name by comparing the stringified brand ID with each side-loaded brand's
	 * ID, stopping at the first match.
	 */
	private static void applyBrandMeta(Ticket ticket, Incremental inc, PipelineDocument doc) {
		String id = String.valueOf(ticket.getBrandID());
		if (id == null) return;
		doc.setField("ticket_brand_id_s", id);
		List<Brand> brands = inc.getBrands();
		for (Brand brand : brands) {
			if (id.equals(brand.getID())) {
				doc.setField("ticket_brand_name_s", brand.getName());
				break;
			}
		}
	}

	/**
	 * Writes the whole collaborator ID list, then appends a name for every user whose ID matches.
	 * Because there is no break and unmatched IDs add nothing, the names field need not line up
	 * position by position with the IDs field. A null or empty list writes neither field.
	 */
	private static void applyCollaboratorMeta(Ticket ticket, Incremental inc, PipelineDocument doc) {
		List<String> ids = ticket.getCollaboratorIDs();
		if (ids != null && ids.size() > 0) {
			doc.setField("ticket_collaborator_ids_ss", ids);
			for (String id : ids) {
				for (User user : inc.getUsers()) {
					if (id.equals(user.getId())) {
						doc.addField("ticket_collaborator_names_ss", user.getName());
					}
				}
			}
		}
	}

	/**
	 * Same ID-then-name pattern as the other helpers, with the first matching group supplying the
	 * name.
	 */
	private static void applyGroupMeta(Ticket ticket, Incremental inc, PipelineDocument doc) {
		String id = ticket.getGroupID();
		if (id == null) return;
		doc.setField("ticket_group_id_s", id);
		for (Group group : inc.getGroups()) {
			if (id.equals(group.getId())) {
				doc.setField("ticket_group_name_s", group.getName());
				break;
			}
		}
	}

	private static void applyOrganizationMeta(Ticket ticket, Incremental inc, PipelineDocument doc) {
		String id = ticket.getOrganizationID();
		if (id == null) return;
		doc.setField("ticket_organization_id_s", id);
		for (Organization org : inc.getOrganizations()) {
			if (id.equals(org.getID())) {
				doc.setField("ticket_organization_name_s", org.getName());
				break;
			}
		}
	}

	/**
	 * Besides name, email and phone, this follows the matched user's own organization ID into the
	 * side-loaded organizations to add that organization's name. The user's organization ID is
	 * written even when null, but the name lookup runs only when it is not.
	 */
	private static void applyAssigneeMeta(Ticket ticket, Incremental inc, PipelineDocument doc) {
		String id = ticket.getAssigneeID();
		if (id == null) return;
		doc.setField("ticket_assignee_id_s", id);
		for (User user : inc.getUsers()) {
			if (id.equals(user.getId())) {
				doc.setField("ticket_assignee_name_s", user.getName());
				doc.setField("ticket_assignee_email_s", user.getEmail());
				doc.setField("ticket_assignee_phone_s", user.getPhone());

				String orgID = user.getOrganizationID();
				doc.setField("ticket_assignee_organization_id_s", orgID);
				if (orgID != null) {
					for (Organization org : inc.getOrganizations()) {
						if (org.getID().equals(orgID)) {
							doc.setField("ticket_assignee_organization_name_s", org.getName());
							break;
						}
					}
				}
				// Stops at the first matching user, so later users in the page with the same ID
				// are ignored.
				break;
			}
		}
	}

	/**
	 * Mirrors applyAssigneeMeta for the submitter, writing the same set of fields under the
	 * ticket_submitter_ prefix.
	 */
	private static void applySubmitterMeta(Ticket ticket, Incremental inc, PipelineDocument doc) {
		String id = ticket.getSubmitterID();
		if (id == null) return;
		doc.setField("ticket_submitter_id_s", id);
		for (User user : inc.getUsers()) {
			if (id.equals(user.getId())) {
				doc.setField("ticket_submitter_name_s", user.getName());
				doc.setField("ticket_submitter_email_s", user.getEmail());
				doc.setField("ticket_submitter_phone_s", user.getPhone());

				String orgID = user.getOrganizationID();
				doc.setField("ticket_submitter_organization_id_s", orgID);
				if (orgID != null) {
					for (Organization org : inc.getOrganizations()) {
						if (org.getID().equals(orgID)) {
							doc.setField("ticket_submitter_organization_name_s", org.getName());
							break;
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Mirrors applyAssigneeMeta for the requester, writing the same set of fields under the
	 * ticket_requester_ prefix.
	 */
	private static void applyRequesterMeta(Ticket ticket, Incremental inc, PipelineDocument doc) {
		String id = ticket.getRequesterID();
		if (id == null) return;
		doc.setField("ticket_requester_id_s", id);
		for (User user : inc.getUsers()) {
			if (user.getId().equals(id)) {
				doc.setField("ticket_requester_name_s", user.getName());
				doc.setField("ticket_requester_email_s", user.getEmail());
				doc.setField("ticket_requester_phone_s", user.getPhone());

				String orgID = user.getOrganizationID();
				doc.setField("ticket_requester_organization_id_s", orgID);
				if (orgID != null) {
					for (Organization org : inc.getOrganizations()) {
						if (org.getID().equals(orgID)) {
							doc.setField("ticket_requester_organization_name_s", org.getName());
							break;
						}
					}
				}
				break;
			}
		}
	}


	/**
	 * Produces one comment document with ID "zdtc_" plus the comment ID, so comment 900 becomes
	 * "zdtc_900". It repeats the ticket's subject, description, rating and group so that each
	 * comment can be found on its own. Unlike the ticket mapper, this method null-checks the
	 * side-loaded lists, and it writes the group and author organization IDs only when a match is
	 * found.
	 */
	public static PipelineDocument ticketCommentToPipelineDoc(Ticket ticket, Comment comment, Incremental inc)
	{

		PipelineDocument doc = new PipelineDocument("zdtc_" + comment.getCommentID());

		doc.setField("type_s", "comment");
		doc.setField("comment_ticket_id_s", ticket.getTicketID());
		doc.setField("comment_id_s", comment.getCommentID());
		doc.setField("comment_created_at_dt", comment.getCreatedAt());
		doc.setField("comment_author_id_s", comment.getAuthorID());

		Ticket.SatisfactionRating rating = ticket.getSatisfactionRating();
		if (rating != null) {
			doc.setField("comment_ticket_satisfaction_rating_s", rating.getScore());
		}

		doc.setField("comment_ticket_subject_t", ticket.getSubject());
		doc.setField("comment_ticket_description_t", ticket.getDescription());

		String ticketGroupId = ticket.getGroupID();
		if (ticketGroupId != null) {
			List<Group> groups = inc.getGroups();
			if (groups != null) {
				for (Group group : groups) {
					if (ticketGroupId.equals(group.getId())) {
						doc.setField("comment_ticket_group_id_s", group.getId());
						doc.setField("comment_ticket_group_name_s", group.getName());
						break;
					}
				}
			}
		}

		List<User> users = inc.getUsers();
		if (users != null) {
			for (User user : users) {
				// Matches the comment's author against the page's users by reading each user's id
				// field directly; the first match ends the scan.
				if (user.id.equals(comment.getAuthorID())) {
					// author information can be embedded into the doc
					doc.setField("comment_author_name_s", user.getName());
					doc.setField("comment_author_email_s", user.getEmail());
					doc.setField("comment_author_phone_s", user.getPhone());
					doc.setField("comment_author_role_s", user.getRole());

					String userOrgId = user.getOrganizationID();
					if (userOrgId != null) {
						List<Organization> organizations = inc.getOrganizations();
						if (organizations != null) {
							for (Organization org : organizations) {
								if (userOrgId.equals(org.getID())) {
									// author organization can be embedded into the doc
									doc.setField("comment_author_organization_id_s", org.getID());
									doc.setField("comment_author_organization_name_s", org.getName());
									break;
								}
							}
						}
					}
					break;
				}
			}
		}


		doc.setField("comment_type_s", comment.getType());
		doc.setField("comment_body_t", comment.getBody());
		doc.setField("comment_public_b", comment.getIsPublic());
		doc.setField("comment_audit_id_s", comment.getAuditID());

		// meta data
		Comment.Metadata.Sys sys = comment.getMetadata().getSystem();
		// The comment must carry metadata with a system section, since both are dereferenced
		// without checks; latitude and longitude are stored under field names that have no type
		// suffix.
		doc.setField("comment_system_metadata_client_s", sys.getClient());
		doc.setField("comment_system_metadata_ip_s", sys.getIP());
		doc.setField("comment_system_metadata_location_s", sys.getLocation());
		doc.setField("comment_system_metadata_message_id_s", sys.getMessageID());
		doc.setField("comment_system_metadata_lat_coordinate", sys.getLatitude());
		doc.setField("comment_system_metadata_lng_coordinate", sys.getLongitude());

		List<Comment.Attachment> attachments = comment.getAttachments();
		// The attachments list must be non-null; one URL is accumulated per attachment.
		for (Comment.Attachment attachment : attachments) {
			doc.addField("comment_attachment_content_url_ss", attachment.getUrl());
		}

		return doc;
	}
}
