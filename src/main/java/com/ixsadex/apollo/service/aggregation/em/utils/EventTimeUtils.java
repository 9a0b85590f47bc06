/*
 * Reads event timestamps and checks time windows. Timestamps come either from an Aggregatable
 * document field or from a record map that may hold a String, a BytesCharSequence or a Date.
 * Parsing and formatting go through one shared DateUtils instance. Solr-format dates are produced
 * and parsed for storage and for withinTimeWindow's elapsed-seconds check.
 */
package com.ixsadex.apollo.service.aggregation.em.utils;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.common.chars.BytesCharSequence;
import com.ixsadex.apollo.common.util.DateUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventTimeUtils {
    private static final Logger LOG = LoggerFactory.getLogger(EventTimeUtils.class);
    private EventTimeUtils() {
    }

    private static final DateUtils dateUtils = DateUtils.getDefault();

    /**
     * A null field name falls back to timestamp_tdt. The first value goes through String.valueOf,
     * so a null first value becomes the text "null".
     */
    public static CharSequence getEventTimestamp(String timestampField, Aggregatable eventDocument) throws
            IllegalStateException {
        if (timestampField == null) {
            timestampField = "timestamp_tdt";
        }
        if (eventDocument.getFieldValues(timestampField).isEmpty()) {
            throw new IllegalStateException("Error: event is missing required timestamp_tdt field: " +
                    eventDocument);
        }

        String eventTimeStamp = String.valueOf(eventDocument.getFirstFieldValue(timestampField));

        return eventTimeStamp;
    }

    /**
     * Returns an empty string when the field is absent or holds some other type. A Date is
     * rendered in Solr format.
     */
    public static String getEventTimestamp(Map<CharSequence, Object> eventRecord, String timestampField) throws ParseException {
        String timestamp = "";
        try {
            Object object = eventRecord.get(timestampField);
            if (object == null) {
                LOG.warn("Timestamp field " + timestampField + " not found");
            } else if (object instanceof String) {
                timestamp = (String) object;
            } else if (object instanceof BytesCharSequence) {
                BytesCharSequence bytesCharSequence = (BytesCharSequence) object;
                timestamp = bytesCharSequence.toString();
            } else if (object instanceof Date) {
                timestamp = DateUtils.solrFormat((Date) object);
            }
        } catch (ClassCastException exception) {
            LOG.warn("Timestamp in Date format instead of expected String - ignoring. Exception: " + exception);
        }
        return timestamp;
    }

    /**
     * If parsing fails, the ParseException propagates before the put, so the map is left
     * unchanged.
     */
    public static CharSequence storeSolrDateInMap(CharSequence key, CharSequence timestamp, Map<CharSequence, Object> map) throws ParseException {
        CharSequence solrDate = dateUtils.parseAndSolrFormat(timestamp);
        map.put(key, BytesCharSequence.of(solrDate));
        return solrDate;
    }

    public static Date getDateFromSolrTimestamp(CharSequence timestamp) throws ParseException {
        return dateUtils.parse(timestamp).toDate();
    }

    /**
     * The timeWindow is in seconds and its upper bound is inclusive. Integer division truncates
     * toward zero: with a 300-second window, 300,999 ms elapsed gives 300 and returns true. A
     * timestamp 500 ms before the start gives 0, so it does not throw.
     */
    public static boolean withinTimeWindow(String timestamp, String startTimestamp, long timeWindow) throws ParseException {
        boolean withinTimeWindow = false;
        Date startTime = getDateFromSolrTimestamp(startTimestamp);
        Date currentTime = getDateFromSolrTimestamp(timestamp);

        long elapsedTimeInSeconds = (currentTime.getTime() - startTime.getTime()) / 1000;
        if (elapsedTimeInSeconds < 0) {
            throw new IllegalStateException(timestamp + " < " + startTimestamp);
        }
        if (elapsedTimeInSeconds <= timeWindow) {
            withinTimeWindow = true;
        }
        return withinTimeWindow;
    }
}
