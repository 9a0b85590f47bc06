/*
 * Keeps a bounded history of events for one data source. Each call to the synchronized add logs
 * the event, stamps it with the current time and the stored data source id, converts any throwable
 * to a RESTError, and appends it. The list accessors work on the same underlying list, so callers
 * see and change this object's storage directly.
 */
package com.ixsadex.connectors.events;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.HistoryEvent;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates a list of events.
 */
public class ConnectorEvents {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectorEvents.class);
    /**
     * Copied into every event built by the synchronized add, so set it before adding; events added
     * earlier keep whatever id was current at the time.
     */
    private String dataSourceId;
    private List<HistoryEvent> events = new LinkedList<HistoryEvent>();

    public void setDataSourceId(String id) {
        this.dataSourceId = id;
    }

    /**
     * Details come as alternating key and value arguments, with keys turned into strings by
     * String.valueOf; for example, add("crawl", "done", null, "docs", 12) builds the map
     * {docs=12}.
     */
    public void add(String type, String state, Throwable t, Object ... details) {
        Map<String, Object> detailsMap = null;
        if (details != null && details.length > 0) {
            detailsMap = new HashMap<>();
            for(int i=0; i<details.length; i += 2) {
                detailsMap.put(String.valueOf(details[i]), details[i+1]);
            }
        }
        add(type, state, detailsMap, t);
    }

    public synchronized void add(String type, String state, Map<String, Object> details, Throwable t) {
        LOG.info("Adding event, type: {}, status: {}, details: {}", type, state, details);

        HistoryEvent event = new HistoryEvent(new Date(), null, dataSourceId, type, state, details, null);
        if (t != null) {
            if (t instanceof RESTError) {
                event.error = (RESTError)t;
            } else {
                // Any throwable that is not already a RESTError is wrapped as an internal server
                // error with the general error code.
                event.error = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, t);
            }
        }

        // Once 50 events are held, the oldest is dropped before appending, so this path keeps only
        // the 50 most recent events.
        if (events.size() == 50) {
            events.remove(0);
        }

        events.add(event);
    }

    public List<HistoryEvent> getEvents() {
        return events;
    }

    public Iterator<HistoryEvent> iterator() {
        return this.events.iterator();
    }
    public int size() {
        return this.events.size();
    }
    public void remove(int index) {
        this.events.remove(index);
    }
    /**
     * Unlike the synchronized add, this appends directly, with no lock and no 50-event cap.
     */
    public void add(HistoryEvent e) {
        this.events.add(e);
    }
    public HistoryEvent get(int i) {
        return this.events.get(i);
    }
    public void clear() {
        this.events.clear();
    }
}
