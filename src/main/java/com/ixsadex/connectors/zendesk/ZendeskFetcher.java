/*
 * Pulls tickets from the Zendesk incremental ticket export, fetches each ticket's comments, and
 * pushes one ticket document plus one document per comment into the job's pipeline. init must run
 * first to configure the client from the data source. start then drives the export loop, resuming
 * from the end time stored in the last checkpoint and saving a new checkpoint after each page is
 * fully processed. Two Guava rate limiters throttle export pages and comment pages separately. The
 * inherited running flag is checked between pages and between comment requests, and HaltException
 * carries a stop out of the nested loops without advancing the checkpoint.
 */
package com.ixsadex.connectors.zendesk;

import com.google.common.util.concurrent.RateLimiter;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.Fetcher;
import com.ixsadex.zendesk.ZendeskApiException;
import com.ixsadex.zendesk.ZendeskClient;
import com.ixsadex.zendesk.entity.Comment;
import com.ixsadex.zendesk.entity.Ticket;
import com.ixsadex.zendesk.response.Comments;
import com.ixsadex.zendesk.response.Incremental;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZendeskFetcher extends Fetcher {

	private static final Logger LOG = LoggerFactory.getLogger(ZendeskFetcher.class);

	private final ZendeskClient client;

	/**
	 * At 0.1666 permits per second this allows one export page about every 6 seconds.
	 */
	public static final double INC_TICKET_REQ_LIMIT_PER_MIN = 0.1666;     // permits per second, i.e. about 10/min

	/**
	 * Passed to RateLimiter.create as permits per second, so at most two comment pages are fetched
	 * each second.
	 */
	public static final byte TICKET_COMMENT_REQ_LIMIT_PER_SEC = 2;
	/**
	 * Checkpoint parameter key that holds the export end time to resume from.
	 */
	public static final String INC_TICKET_LAST_FETCH_TIME_KEY = "lastZdStartTimeVal";

	@Inject
	public ZendeskFetcher(ClientComponent clientComponent) {
		Client httpClient = clientComponent.getJerseyClient();
		client = new ZendeskClient(httpClient);
	}

	/**
	 * Must run before start so that the client carries this job's base URL and credentials.
	 */
	@Override
	public void init(ConnectorJob job) throws ConnectorException {
		super.init(job);
		DataSource ds = job.getDataSource();
		ZendeskDataSourceType.configureZendeskClient(client, ds);
	}

	/**
	 * The status moves through starting and running, then always ends as STOPPED if the running
	 * flag was cleared, otherwise FINISHED, even after a failure. Any Throwable from starting the
	 * pipeline or from the fetch is logged and recorded as failed before that end state is set.
	 */
	@Override
	public void start(Checkpoint lastCheckpoint) throws ConnectorException {

		super.start(lastCheckpoint);
		job.getJobStatus().starting();

		try {
			job.getPipeline().start(job.getPipelineContext());
			job.getJobStatus().running();
			processTicketsAndComments(lastCheckpoint);
		} catch (Throwable t) {
			LOG.error("Failed starting fetcher", t);
			job.getJobStatus().failed(t);
		} finally {
			if (!running) {
				job.getJobStatus().end(JobStatus.State.STOPPED);
			} else {
				job.getJobStatus().end(JobStatus.State.FINISHED);
			}
		}
	}

	/** @see Fetcher#stop() */
	@Override
	public void stop() throws ConnectorException {
		super.stop();
		// Only marks the status as STOPPING; the actual halt happens in the fetch loops, which
		// poll the running flag.
		job.getJobStatus().setState(JobStatus.State.STOPPING);
	}

	private void processTicketsAndComments(Checkpoint checkpoint) throws ZendeskApiException, IOException
	{
		// test the client connection - could potentially fail if creds are bad
		client.getCurrentUser();

		// With no checkpoint the export is requested from 0; otherwise the saved end time is
		// resumed.
		Integer lastZdStartTimeVal                      = 0;                 // 0 = first request ever
		if (checkpoint != null) {
			// The stored value must be an Integer, as written by the singletonMap below.
			lastZdStartTimeVal = (Integer) checkpoint.getParams().get(INC_TICKET_LAST_FETCH_TIME_KEY);
		}
		LOG.info("Initial/last checkpoint time: {}", lastZdStartTimeVal);
		Iterator<Incremental> it = client.getTicketsInc(lastZdStartTimeVal);
		RateLimiter limiter = RateLimiter.create(INC_TICKET_REQ_LIMIT_PER_MIN);
		RateLimiter commentLimiter = RateLimiter.create(TICKET_COMMENT_REQ_LIMIT_PER_SEC);

		breakFetch:
		while (it.hasNext() && running) {
			// tryAcquire does not block. When no permit is free the loop sleeps 100 ms and
			// retries, so a stop is noticed within about that interval.
			if (limiter.tryAcquire()) {
				Incremental results = it.next();
				// Checked again after the possibly slow page fetch, so a stop during that fetch
				// discards the page.
				if (!running) return;
				if (results == null) continue;

				Integer nextEndTime = results.getEndTime();
				// Only a page whose end time moves past the last one is processed. With last =
				// 1000, a page ending at 1000 ends the fetch.
				if (nextEndTime > lastZdStartTimeVal) {
					try {
						processTickets(results, commentLimiter, job);
					}catch (HaltException e){
						// A halt leaves lastZdStartTimeVal and the checkpoint unchanged, so the
						// next run reads this whole page again, including tickets already sent.
						break breakFetch;
					}
					lastZdStartTimeVal = nextEndTime; // advance time for checkpoint
					// set params as single value so we don't accidentally modify the existing value in memory
					Map<String,Object> newParams = Collections.singletonMap(INC_TICKET_LAST_FETCH_TIME_KEY, (Object)lastZdStartTimeVal);
					LOG.debug("Updating checkpoint time: {}",lastZdStartTimeVal);
					// The checkpoint is saved only after every ticket in the page has been handed
					// to the pipeline.
					job.setCheckpoint(newParams);
				} else {
					LOG.info("next end_time is <= last end_time - breaking");
					return;
				}
			} else {
				try {
					LOG.debug("Pausing Ticket requests");
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}// while
	}

	/**
	 * Private marker used only to unwind from the comment loop to the export loop.
	 */
	private static class HaltException extends Exception {}

	/**
	 * For each ticket, this applies the optional organization filter and gathers all comment
	 * pages, skipping that fetch for deleted tickets. It then emits the ticket document followed
	 * by its comment documents.
	 */
	private void processTickets(Incremental inc, RateLimiter commentLimiter, ConnectorJob job) throws HaltException{
		List<Ticket> tickets = inc.getTickets();

		for (Ticket ticket : tickets) {

			// The filter applies only when the setting is non-blank, and tickets without an
			// organization are kept. For example, a setting of "12" skips a ticket of organization
			// "34" but keeps a ticket with no organization.
			String oid = job.getDataSource().getString(ZendeskDataSourceType.ORG_ID);
			String toid = ticket.getOrganizationID();
			if (oid != null && !oid.trim().equals("") && toid != null && !toid.equalsIgnoreCase(oid)){
				LOG.info("Ticket orgID {} doesn't match DS orgID {} -> skipping...", toid, oid);
				continue;
			}

			String ticketId = ticket.getTicketID();
			List<Comment> allComments = new ArrayList<>();

			// Deleted tickets get no comment request and are indexed with an empty comment list.
			if (!ticket.isDeleted()) {
				Iterator<Comments> it = client.getTicketComments(ticketId);
				while (it.hasNext()) {
					if (commentLimiter.tryAcquire()) {
						LOG.debug("processing ticket comments!");
						Comments commentResults = it.next();
						// Checked after each comment page; a stop here discards this ticket
						// entirely, since nothing for it has been sent yet.
						if (!running) {
							throw new HaltException();
						}
						if (commentResults != null) {
							List<Comment> comments = commentResults.getComments();
							allComments.addAll(comments);
						}
					} else {
						try {
							LOG.debug("Rate limiting TicketComments requests");
							Thread.sleep(100);
						} catch (InterruptedException e) {
							// An interrupt ends the fetch. This ticket is not indexed and the
							// checkpoint does not advance.
							Thread.currentThread().interrupt();
							throw new HaltException();
						}
					}
				}
			}
			// The ticket document goes first, followed by each comment in the order the pages
			// returned them.
			PipelineDocument ticketDoc = PipelineDocMappers.ticketToPipelineDoc(ticket, inc, allComments);
			processPipelineDoc(ticketDoc, job);
			for (Comment comment : allComments) {
				processPipelineDoc(PipelineDocMappers.ticketCommentToPipelineDoc(ticket, comment, inc), job);
			}
		}
	}

	/**
	 * A failing document is counted and logged at debug level but never rethrown, so one bad
	 * document does not stop the fetch. Each successful document increments the input, new and
	 * output counters.
	 */
	private void processPipelineDoc(PipelineDocument doc, ConnectorJob job){
		try {
			job.getJobStatus().incrementCounter("input");
			job.getPipeline().process(doc, job.getPipelineContext());
			job.getJobStatus().incrementCounter("new");
			job.getJobStatus().incrementCounter("output");
		}catch (Exception e){
			LOG.debug("doc processing error: {}",e);
			job.getJobStatus().incrementCounter("failed");
		}
	}

}
