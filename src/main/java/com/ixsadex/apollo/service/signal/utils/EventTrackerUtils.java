/*
 * Turns one incoming tracking request into a single Event, and also serves a fixed image response.
 * convertWebEventToFusionSignal fills one mutable map with client network details, the first value
 * of each forwarded header, parsed user-agent fields and every query parameter. It hands the
 * base64 JSON parameters "ue_px" and "cx" to the two extract helpers, which write flattened keys
 * into that same map. Because later writes replace earlier ones with the same key, decoded JSON
 * can overwrite user-agent or parameter entries. A "signalType" key found there replaces the "e"
 * parameter as the event type.
 */
package com.ixsadex.apollo.service.signal.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Event;
import com.ixsadex.apollo.rest.RequestParams;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import net.sf.uadetector.ReadableUserAgent;
import net.sf.uadetector.UserAgentStringParser;
import net.sf.uadetector.service.UADetectorServiceFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for converting incoming HTTP request into Fusion Signals
 */
public class EventTrackerUtils {
    private static Logger LOG = LoggerFactory.getLogger(EventTrackerUtils.class);
    private static final String USER_AGENT_PREFIX = "useragent_";

    /**
     * Base64 Encoded byte representation of a transparent 1 x 1 pixel
     */
    private static final String BASE64_PIXEL_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mNgYGAAAAAEAAHI6uv5AAAAAElFTkSuQmCC";

    /**
     * Decodes the constant again on every call and returns the bytes as the entity of a 200 OK
     * response.
     */
    public static Response getImageResponse() throws IOException {
        return Response.ok(Base64.decodeBase64(BASE64_PIXEL_PNG)).build();
    }

    /**
     * * Converts web client event to Fusion Signal
     * <p>
     * Sample event params:
     * id -> "9fae9109-1373-4582-83fb-5dacb5669047",
     * e -> "pp",
     * page -> "JS Tests",
     * tv -> "js-2.8.1",
     * tna -> "js1",
     * aid -> "snowplow",
     * p -> "web",
     * tz -> "America/New_York",
     * lang -> "en-US",
     * cs -> "UTF-8",
     * f_pdf -> "0",
     * f_qt -> "1",
     * f_realp -> "0",
     * f_wma -> "1",
     * f_dir -> "0",
     * f_fla -> "1",
     * f_java -> "1",
     * f_gears -> "0",
     * f_ag -> "0",
     * res -> "1280x800",
     * cd -> "24",
     * cookie -> "1",
     * dtm -> "1405012099312",
     * eid -> "9fae9109-1373-4582-83fb-5dacb5669047",
     * cx -> "eyJzY2hlbWEiOiJpZ2x1OmNvbS5zbm93cGxvd2FuYWx5dGljcy5zbm93cGxvdy9jb250ZXh0cy9qc29uc2NoZW1hLzEtMC0wIiwiZGF0YSI6W3sic2NoZW1hIjoiaWdsdTpqcy50ZXN0L2xheW91dC9qc29uc2NoZW1hLzEtMC0wIiwiZGF0YSI6eyJuYW1lIjoiY2FyIiwiZHJpdmUiOiJmd2QiLCJjb2xvciI6InJlZCJ9fV19",
     * <p>
     * It can happen that an event type "e" received in the request parameters comes
     * same as the one used for custom context variables. In approved custom context,
     * user may have same for the event (suppose click type or _type) of the same name.
     *
     * @param params
     * @param headers
     * @return
     * @throws Exception
     */
    public static List<Event> convertWebEventToFusionSignal(ObjectMapper objectMapper, RequestParams params,
                                                            MultivaluedMap<String, String> headers, HttpServletRequest req) throws Exception {
        // Shared by every extraction step below and passed into the helpers, which mutate it in
        // place.
        Map<String, Object> signalParams = new HashMap<>();

        // extract the client(/end user) attributes
        signalParams.put("remote_ip", req.getRemoteAddr());
        signalParams.put("remote_host", req.getRemoteHost());
        signalParams.put("remote_user", req.getRemoteUser());
        signalParams.put("remote_port", req.getRemotePort());

        // Only the first value of each header is kept: with two X-Forwarded-For headers the second
        // is dropped, while one header holding "a, b" is stored as the single string "a, b".
        Enumeration<String> xForwardedFor = req.getHeaders("X-Forwarded-For");
        Enumeration<String> xForwardedHost = req.getHeaders("X-Forwarded-Host");
        Enumeration<String> xForwardedServer = req.getHeaders("X-Forwarded-Server");
        Enumeration<String> xForwardedPort = req.getHeaders("X-Forwarded-Port");

        if (xForwardedFor.hasMoreElements())
            signalParams.put("x-forwarded-for", xForwardedFor.nextElement());
        if (xForwardedHost.hasMoreElements())
            signalParams.put("x-forwarded-host", xForwardedHost.nextElement());
        if (xForwardedServer.hasMoreElements())
            signalParams.put("x-forwarded-server", xForwardedServer.nextElement());
        if (xForwardedPort.hasMoreElements())
            signalParams.put("x-forwarded-port", xForwardedPort.nextElement());

        // Default event type, null when "e" is absent; it can still be replaced by a decoded
        // "signalType" further down.
        String signalType = params.getFirst("e");

        // parseUserAgentString returns the same map it was given, so this reassignment keeps the
        // shared map.
        if (headers.containsKey("User-Agent")) {
            signalParams = parseUserAgentString(headers.getFirst("User-Agent"), signalParams);
        }
        // extract all the event attributes
        // defaulting e -> signal type

        for (String key : params.keySet()) {
            // Only the three keys below get special handling. Any other key, "e" included, is
            // stored with an "_s" suffix holding what params.get returns rather than just the
            // first value, so page=JS Tests becomes "page_s".
            switch (key) {
                case "ue_pr":
                    // ignore the unstructured event
                    break;
                case "ue_px": // unstructured link click events
                    // The decoded bytes are turned into text with the platform default charset
                    // before being parsed as JSON.
                    String decodedValue = new String(Base64.decodeBase64(params.getFirst(key)));

                    extractLinkEventVariables(objectMapper, decodedValue, signalParams);
                    LOG.debug("Decoded value of " + key + " is " + decodedValue);
                    break;
                case "cx": // contexts
                    // Reuses the decodedValue variable declared in the previous case, since all
                    // cases of a switch share one scope.
                    decodedValue = new String(Base64.decodeBase64(params.getFirst(key)));
                    LOG.debug("Decoded value of " + key + " is " + decodedValue);
                    extractCustomContextVariables(objectMapper, decodedValue, signalParams);
                    break;
                default:
                    signalParams.put(key + "_s", params.get(key));
            }
        }

        Event signal = null;

        try {
            // "dtm" is read as epoch milliseconds, for example "1405012099312". A non-numeric
            // value throws NumberFormatException, which the catch below wraps.
            long dt;
            if (params.containsKey("dtm")) {
                dt = Long.parseLong(params.getFirst("dtm"));
            } else {
                dt = System.currentTimeMillis();
            }
            // Decoded context or link data may carry "signalType". It overrides "e" and is removed
            // so it is not also stored as an attribute.
            if (signalParams.containsKey("signalType")) {
                signalType = String.valueOf(signalParams.get("signalType"));
                signalParams.remove("signalType");
            }
            signal = new Event(params.getFirst("eid"), dt, signalType, signalParams);
        } catch (Exception | RESTError e) {
            LOG.warn("Failed to parse date string '" + params.getFirst("dtm") + "' in to Long type");
            throw new Exception(e);
        }
        // The result is always a one-element immutable list.
        return Collections.singletonList(signal);
    }

    /**
     * Parses the user agent string and adds the information to signal params
     *
     * @param userAgent
     * @param signalParams
     * @return
     */
    public static Map<String, Object> parseUserAgentString(String userAgent, Map<String, Object> signalParams) {
        // Uses the library's shared parser, which caches parse results and refreshes its detection
        // data.
        UserAgentStringParser parser = UADetectorServiceFactory.getCachingAndUpdatingParser();

        ReadableUserAgent agent = parser.parse(userAgent);

        // Writes eleven fixed "useragent_" keys and overwrites any existing entries with those
        // names.
        signalParams.put("useragent_category", agent.getDeviceCategory().getCategory().getName());
        signalParams.put("useragent_family", agent.getFamily().getName());
        signalParams.put("useragent_name", agent.getName());
        signalParams.put("useragent_icon", agent.getIcon());
        signalParams.put("useragent_os_name", agent.getOperatingSystem().getName());
        signalParams.put("useragent_os_family", agent.getOperatingSystem().getFamilyName());
        signalParams.put("useragent_os_producer", agent.getOperatingSystem().getProducer());
        signalParams.put("useragent_v", agent.getVersionNumber().toVersionString());
        signalParams.put("useragent_producer", agent.getProducer());
        signalParams.put("useragent_producer_url", agent.getProducerUrl());
        signalParams.put("useragent_type_name", agent.getTypeName());

        return signalParams;
    }

    /**
     * Expects JSON shaped as {"data":[{"data":{...}}, ...]} and flattens each inner object into
     * signalParams, picking a key suffix by value type.
     */
    public static void extractCustomContextVariables(ObjectMapper objectMapper, String ctx, Map<String, Object> signalParams) throws IOException {
        try {
            Map<String, Object> customContextData = objectMapper.readValue(ctx, Map.class);
            List<Map<String, Object>> data = (List<Map<String, Object>>) customContextData.get("data");
            // With no top-level "data" key nothing is added.
            if (data != null) {
                for (Map<String, Object> d : data) {
                    Map<String, Object> data1 = (Map<String, Object>) d.get("data");
                    // extract geolocation information
                    Object lat = data1.get("latitude"), longitude = data1.get("longitude");
                    // Stores the pair as "lat,long"; latitude 40.7 and longitude -74.0 give
                    // "40.7,-74.0". Both values are also flattened on their own by the loop below.
                    if (lat != null && longitude != null) {
                        signalParams.put("location_p", lat.toString() + ',' + longitude.toString());
                    }

                    for (String s : data1.keySet()) {
                        Object o = data1.get(s);
                        if (o != null) {
                            // Lists and strings keep their plain key, Long gets "_l", Double gets
                            // "_d" and Boolean gets "_b". Jackson reads small integers as Integer,
                            // so {"count":5} reaches the Number branch and becomes "count_d" =
                            // 5.0, while {"big":10000000000} arrives as Long and becomes "big_l".
                            if (List.class.isInstance(o)) {
                                signalParams.put(s, o);
                            } else if (String.class.isInstance(o)) {
                                signalParams.put(s, o);
                            } else if (Long.class.isInstance(o)) {
                                signalParams.put(s + "_l", o);
                            } else if (Double.class.isInstance(o)) {
                                signalParams.put(s + "_d", o);
                            } else if (Number.class.isInstance(o)) {
                                signalParams.put(s + "_d", ((Number) o).doubleValue());
                            } else if (Boolean.class.isInstance(o)) {
                                signalParams.put(s + "_b", o);
                            } else {
                                // Nested objects land here and are logged but not stored.
                                LOG.warn("Unrecognized type in context. Found '" + o + "' for key '" + s + "'");
                            }
                        }
                    }
                }
            }
        } catch (ClassCastException e) {
            // The cast failure is rethrown, so the whole conversion aborts rather than keeping
            // partly extracted context.
            LOG.warn("Not able to cast the classes for context data" + ctx);
            throw e;
        }
    }

    /**
     * Expects {"data":{"data":{...}}} and copies each inner value as a string under its own key
     * with no suffix. Null values and values whose string form is empty are skipped, so
     * {"targetUrl":"/x","elementId":""} adds only targetUrl.
     */
    public static void extractLinkEventVariables(ObjectMapper objectMapper, String ls, Map<String, Object> signalParams) throws IOException {
        try {
            Map<String, Object> linkData = objectMapper.readValue(ls, Map.class);
            Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) linkData.get("data")).get("data");
            for (String d : data.keySet()) {
                if (data.get(d) != null) {
                    String v = String.valueOf(data.get(d));
                    if (!v.isEmpty()) {
                        signalParams.put(d, String.valueOf(data.get(d)));
                    }
                }
            }
        } catch (ClassCastException e) {
            // Logged with the decoded JSON and rethrown, so the conversion of the whole request
            // fails.
            LOG.warn("Not able to cast the classes for link data " + ls);
            throw e;
        }
    }
}
