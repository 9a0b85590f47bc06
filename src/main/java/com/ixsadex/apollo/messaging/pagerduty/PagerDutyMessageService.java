/*
 * Turns a message into a PagerDuty event, posts it as JSON to the configured API URL through an
 * Apache HTTP client, and records the outcome in the MessageResponse. sendMessageInternal picks
 * the record class from the "eventType_s" param and copies the other params into the record's
 * public fields. It then serializes the record with Jackson and maps the HTTP status to a receipt
 * or to an error code, marking 403 and 500 as retryable. The nested record classes use the exact
 * JSON field names of the request and response bodies. One HTTP client per service instance is
 * shared by every send and closed by shutdown.
 */
package com.ixsadex.apollo.messaging.pagerduty;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.ixsadex.apollo.common.HttpClientFactory;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.messaging.AbstractMessageService;
import com.ixsadex.apollo.messaging.MessageService;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PagerDutyMessageService extends AbstractMessageService implements MessageService {

    private static transient Logger log = LoggerFactory.getLogger(PagerDutyMessageService.class);
    /**
     * Built once in the constructor and reused by every call to sendMessageInternal.
     */
    private final CloseableHttpClient httpClient;
    private final PagerDutyConfiguration config;
    /**
     * One mapper serves both directions: it serializes outgoing event records and parses
     * PagerDuty's reply bodies.
     */
    private final ObjectMapper objectMapper;

    public PagerDutyMessageService(PagerDutyConfiguration config) {
        // Registers the single type "pagerduty", the same type the builder reports and the
        // configuration passes to its superclass.
        super(PagerDutyMessageService.class.getName(), ImmutableSet.of("pagerduty"));
        this.config = config;
        httpClient = HttpClientFactory.createHttpClient("FusionPagerDutyMessaging", new MetricRegistry(), null).build();
        objectMapper = new ObjectMapper();
    }

    @Override
    public void shutdown() throws MessageException {
        // The superclass shuts down first. An IOException while closing the client is swallowed,
        // so shutdown does not throw for it.
        super.shutdown();
        try {
            httpClient.close();
        } catch (IOException ioe) {
            // OK, ignoring
        }
    }

    @Override
    protected void sendMessageInternal(Message message, MessageResponse result) {

        if (message != null) {
            log.info("PagerDutyMessageService.sendMessageInternal: message=" + message);

            // First, prepare PagerDuty JSON record
            String pagerDutyEventType = (String) message.getMessageServiceParams().get("eventType_s");
            String pagerDutyApiUrl = config.getApiURL();
            PDEventRecord r;
            // Only "trigger" gets the subclass with the client, client_url and contexts fields;
            // "acknowledge" and "resolve" share the base record. The comparison is case-sensitive,
            // so "Trigger" falls to the unsupported branch and returns error code 7 without
            // sending.
            if ("trigger".equals(pagerDutyEventType)) {
                r = new PDTriggerEventRecord();
            } else if ("acknowledge".equals(pagerDutyEventType) || "resolve".equals(pagerDutyEventType)) {
                r = new PDEventRecord();
            } else {
                log.error("Sending of Pager Duty messages of event type " + pagerDutyEventType + " is not supported yet");
                result.setErrorCode(7);
                result.setErrorMessage("Sending of Pager Duty messages of event type " + pagerDutyEventType + " is not supported yet");
                return;
            }
            // Jackson writes public fields under their own names, so these underscore names become
            // the keys of the event JSON.
            r.service_key = config.getServiceKey();
            r.event_type = pagerDutyEventType;
            // String.valueOf turns a missing description into the four-letter text "null", since
            // PagerDuty requires one; Objects.toString keeps other missing params as null fields.
            r.description = String.valueOf(message.getMessageServiceParams().get("incidentDescription_s"));
            r.incident_key = Objects.toString(message.getMessageServiceParams().get("incidentKey_s"), null);
            // The value must be a Map or null, or this cast throws ClassCastException; the element
            // types are not checked here.
            r.details = (Map<String, String>) message.getMessageServiceParams().get("details_ss");
            // True exactly when the "trigger" branch above was taken.
            if (r instanceof PDTriggerEventRecord) {
                PDTriggerEventRecord te = (PDTriggerEventRecord) r;
                te.client = Objects.toString(message.getMessageServiceParams().get("client_s"), null);
                te.client_url = Objects.toString(message.getMessageServiceParams().get("clientUrl_s"), null);
                te.contexts = (List<Map<String, String>>) message.getMessageServiceParams().get("contexts_ss");
            }
            String json;
            // Any serialization failure returns error code 9 before an HTTP call is made.
            try {
                json = objectMapper.writeValueAsString(r);
            } catch (Exception e) {
                String errorStr = "PagerDutyMessageService: cannot send message, json generation exception";
                log.error(errorStr, e);
                result.setErrorCode(9);
                result.setErrorMessage(errorStr);
                return;
            }
            if (json == null || "".equals(json)) {
                result.setErrorCode(8);
                result.setErrorMessage("JSON generated for the message is null or empty, cannot send the PD message.");
                return;
            }

            // Then create the HTTP request to the PD API and get the response
            HttpPost request = new HttpPost(pagerDutyApiUrl);
            // Declared outside the try so the finally block can close whatever response was
            // obtained; it stays null if execute throws.
            CloseableHttpResponse response = null;
            {
                try {

                    request.addHeader("Content-Type", "application/json");
                    // The JSON carries the service key, so it is not logged
                    log.info("PagerDuty: sending PD event: event_type=" + r.event_type + ", incident_key=" + r.incident_key);
                    // The explicit UTF-8 charset replaces the library's default of ISO-8859-1, so
                    // non-ASCII text in a description is sent intact.
                    StringEntity stringEntity = new StringEntity(json, "UTF-8");
                    request.setEntity(stringEntity);

                    response = httpClient.execute(request);
                    int statusCode = response.getStatusLine().getStatusCode();
                    log.info("PagerDuty: received code " + statusCode);
                    HttpEntity entity = response.getEntity();
                    // The body is read into a string once, before the switch, so each branch can
                    // parse or log it.
                    String responseJSON = EntityUtils.toString(entity);
                    log.info("PagerDuty: received response JSON: " + responseJSON);

                    // Status mapping: 200 gives a receipt and code 0; 403 and 500 give code 2
                    // marked retryable; 400 gives code 8 with parsed details; any other status
                    // gives code 2 without the retryable flag.
                    switch (statusCode) {
                        // If succesful (200), parse the PagerDutyResponseRecord and extract the receipt
                        case 200:
                            Map<String, Object> receiptProperties = new HashMap<>();
                            try {
                                // Unknown fields are ignored, so only status, message and
                                // incident_key are read. A body of the literal JSON null parses to
                                // null and takes the else branch.
                                PagerDutyResponseRecord responseRecord = objectMapper.readValue(responseJSON, PagerDutyResponseRecord.class);
                                if (responseRecord != null) {
                                    receiptProperties.put("incidentKey_s", responseRecord.incident_key);
                                    receiptProperties.put("responseMessage_s", responseRecord.message);
                                    receiptProperties.put("responseStatus_s", responseRecord.status);
                                    // The receipt is keyed by the message id and typed with the
                                    // class name. It carries the incident key PagerDuty returned,
                                    // which later acknowledge or resolve events can pass back as
                                    // incidentKey_s.
                                    result.add(message.getId(), new Date(), PagerDutyMessageService.class.getName(), receiptProperties);
                                    result.setErrorCode(0);
                                } else {
                                    String errorStr = "Pager Duty returned code 200 but abnormal JSON response, " +
                                            "parsed to null PagerDutyResponseRecord: " + responseJSON;
                                    log.error(errorStr);
                                    result.setErrorCode(4);
                                    result.setErrorMessage(errorStr);
                                }
                            } catch (JsonProcessingException jpe) {
                                String errorStr = "Pager Duty returned code 200 but abnormal JSON response, " +
                                        "cannot be parsed: " + responseJSON;
                                log.error(errorStr, jpe);
                                result.setErrorCode(4);
                                result.setErrorMessage(errorStr);
                            }
                            break;
                        case 403:
                            result.setErrorCode(2);
                            result.setErrorMessage("PagerDuty reports too many API calls at a time, API call request is denied. " +
                                    "Error code " + statusCode);
                            result.setErrorRetryable(true);
                            break;
                        case 500:
                            result.setErrorCode(2);
                            result.setErrorMessage("PagerDuty reports internal server problem. Error code " + statusCode);
                            result.setErrorRetryable(true);
                            break;
                        case 400:
                            String errorStr = "PagerDuty reports bad request, most likely some Message params are missing or incorrect. " +
                                    "Error code " + statusCode + ". ";
                            try {
                                // A parse failure does not change the outcome code; it only
                                // changes the text appended to the message, and no error context
                                // is set.
                                PagerDutyAbnormalResponseRecord arr = objectMapper.readValue(responseJSON, PagerDutyAbnormalResponseRecord.class);
                                if (arr != null) {
                                    errorStr += "Details:  status: " + arr.status + ", message: " + arr.message +
                                            ", errors: " + arr.errors;
                                    Map<String, Object> errorContext = new HashMap<>();
                                    errorContext.put("message", arr.message);
                                    errorContext.put("status", arr.status);
                                    errorContext.put("errors", arr.errors);
                                    result.setErrorContext(errorContext);
                                } else {
                                    errorStr += "Cannot retrieve details, status code 400 but cannot parse the PD API response " +
                                            "(JSON parsing to null PagerDutyAbnormalResponseRecord record: " + responseJSON + ")";
                                }
                            } catch (JsonProcessingException jpe) {
                                errorStr += "Cannot retrieve details, status code 400 but cannot parse the PD API response " +
                                        "(JSON parsing errors: " + responseJSON + ")";
                            }
                            log.error(errorStr);
                            result.setErrorCode(8);
                            result.setErrorMessage(errorStr);
                            break;
                        default:
                            log.error("Pager Duty returned abnormal status code: " + statusCode);
                            result.setErrorCode(2);
                            result.setErrorMessage("Pager Duty returned abnormal status code: " + statusCode);
                            break;
                    }
                    // Runs after every status branch and is skipped only when an exception is
                    // thrown earlier; the finally block still closes the response in that case.
                    EntityUtils.consume(entity);

                } catch (Exception e) {
                    // Any exception during the exchange, such as an I/O failure, gives code 2 with
                    // the throwable attached but not marked retryable.
                    log.error("Error sending PagerDuty message " + message, e);
                    result.setErrorCode(2);
                    result.setErrorMessage("Error sending PagerDuty message " + message + ". Exception : " + e);
                    result.setErrorThrowable(e);
                } finally {
                    // Runs on every path. closeQuietly accepts a null response, and
                    // releaseConnection frees the request's connection even when execute failed.
                    HttpClientUtils.closeQuietly(response);
                    request.releaseConnection();
                }
            }
        } else {
            // A null message is reported as error code 8, whereas the logging service leaves the
            // response untouched.
            log.error("Invalid Message (null), cannot send to PagerDuty");
            result.setErrorCode(8);
            result.setErrorMessage("Invalid Message (null), cannot send to Pager Duty");
        }
    }

    /**
     * Maps a successful reply; only these three fields are read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class PagerDutyResponseRecord {
        public String status;
        public String message;
        public String incident_key;
    }

    /**
     * Maps a 400 reply, whose errors field is read as a list of strings.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class PagerDutyAbnormalResponseRecord {
        public String status;
        public String message;
        public List<String> errors;
    }

    /**
     * Adds the fields sent only with trigger events; its toString appends them to the base output.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class PDTriggerEventRecord extends PDEventRecord {
        public String client;
        public String client_url;
        public List<Map<String, String>> contexts;

        @Override
        public String toString() {
            return super.toString() +
                    ", client='" + client + '\'' +
                    ", client_url='" + client_url + '\'' +
                    ", contexts=" + contexts;
        }
    }

    /**
     * Fields common to all three event types, serialized by field name without getters.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class PDEventRecord {
        public String service_key;
        public String event_type;
        public String incident_key;
        public String description;
        public Map<String, String> details;

        /**
         * Lists every field, service_key included.
         */
        @Override
        public String toString() {
            return "service_key='" + service_key + '\'' +
                    ", event_type='" + event_type + '\'' +
                    ", description='" + description + '\'' +
                    ", incident_key='" + incident_key + '\'' +
                    ", details=" + details;
        }
    }

    /**
     * Also closes the client when the object is collected, for services whose shutdown was never
     * called.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        httpClient.close();
    }
}
