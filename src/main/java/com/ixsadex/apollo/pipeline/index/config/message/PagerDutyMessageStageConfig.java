/*
 * Configures a stage that sends a PagerDuty event, holding scalar event fields and three lists of
 * structured incident data bound by Jackson. The constructor replaces any missing list with an
 * empty one and wraps the others read-only, so those getters never return null. Two @JsonIgnore
 * methods turn the lists into the plain string maps a sender needs: getDetails flattens name/value
 * pairs into one ordered map, and getContexts merges links and images into a single list of typed
 * maps. The derived maps are left out of serialization, so JSON round trips carry only the
 * configured lists.
 */
package com.ixsadex.apollo.pipeline.index.config.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends a PagerDuty Message using the messaging service. The settings here configure the details of the
 * PagerDuty event, such as its type, description, incident key, client and additional details and contexts.
 */
@JsonTypeName(PagerDutyMessageStageConfig.TYPE)
@Annotations.Schema(type = PagerDutyMessageStageConfig.TYPE, title = "Send PagerDuty Message",
    description = "Send a PagerDuty Message using the Fusion Messaging Service.  This can be used for things like alerting and more.",
    category = "Troubleshooting", categoryPriority = 3)
public class PagerDutyMessageStageConfig extends MessageStageConfig {

    private static final long serialVersionUID = 4171988101362424432L;
    public final static String TYPE = "pagerduty-message";
    /**
     * The allowed values, the required flag and the "trigger" default are schema metadata only.
     * The constructor keeps whatever string arrives, including null.
     */
    @Annotations.SchemaProperty(title = "Event Type", required = true, description = "Select the Pager Duty Event Type.",
        defaultValue = "trigger")
    @Annotations.StringProperty(allowedValues = {"trigger", "acknowledge", "resolve"})
    protected final String eventType;

    /**
     * The length limits of 1 to 1024 are declared for the schema and are not checked here, so an
     * over-long string is kept unchanged.
     */
    @Annotations.SchemaProperty(title = "Description", required = true, defaultValue = "Sample Description",
        description = "A short description of the problem that led to this trigger. This field (or a truncated version) " +
            "will be used when generating phone calls, SMS messages and alert emails. It will also appear on the " +
            "incidents tables in the PagerDuty UI. The maximum length is 1024 characters.")
    @Annotations.StringProperty(minLength = 1, maxLength = 1024)
    protected final String incidentDescription;

    @Annotations.SchemaProperty(title = "Incident Key", defaultValue = "Incident <doc.id>", description =
        "Identifies the incident to which this trigger event should be applied. If there's no open (i.e. unresolved) " +
            "incident with this key, a new one will be created. If there's already an open incident with a matching " +
            "key, this event will be appended to that incident's log.")
    @Annotations.StringProperty(minLength = 1)
    protected final String incidentKey;

    @Annotations.SchemaProperty(title = "Client", defaultValue = "Fusion",
        description = "The name of the monitoring client that is triggering this event.")
    @Annotations.StringProperty(minLength = 1)
    protected final String client;

    @Annotations.SchemaProperty(title = "Client URL", defaultValue = "fusion-monitoring.yourdomain.com",
        description = "The URL of the monitoring client that is triggering this event.")
    @Annotations.StringProperty(minLength = 1)
    protected final String clientURL;

    /**
     * Read by getDetails, which turns these entries into a name-to-value map.
     */
    @Annotations.SchemaProperty(title = "Incident Details")
    private final List<IncidentDetail> incidentDetails;

    /**
     * Read by getContexts, which emits every link before any image.
     */
    @Annotations.SchemaProperty(title = "Incident Context Links")
    private final List<IncidentContextLink> incidentContextLinks;

    @Annotations.SchemaProperty(title = "Incident Context Images")
    private final List<IncidentContextImage> incidentContextImages;

    @JsonCreator
    public PagerDutyMessageStageConfig(@JsonProperty("id") String id,
                                       @JsonProperty("storeInContext") Boolean storeInContext,
                                       @JsonProperty("responseKey") String responseKey,
                                       @JsonProperty("errorKey") String errorKey,
                                       @JsonProperty("eventType") String eventType,
                                       @JsonProperty("incidentDescription") String incidentDescription,
                                       @JsonProperty("incidentKey") String incidentKey,
                                       @JsonProperty("client") String client,
                                       @JsonProperty("clientURL") String clientURL,
                                       @JsonProperty("incidentDetails") List<IncidentDetail> incidentDetails,
                                       @JsonProperty("incidentContextLinks") List<IncidentContextLink> incidentContextLinks,
                                       @JsonProperty("incidentContextImages") List<IncidentContextImage> incidentContextImages) {
        // Supplies "pagerduty" as the supported type. Unlike the text-based stages, this one has
        // no to, from or template fields.
        super(id, storeInContext, responseKey, errorKey, "pagerduty");
        this.eventType = eventType;
        this.incidentDescription = incidentDescription;
        this.incidentKey = incidentKey;
        this.client = client;
        this.clientURL = clientURL;
        // unmodifiableList gives a read-only view of the caller's list, not a copy, so the getters
        // cannot be used to change it. A null list becomes the shared empty list, which lets the
        // loops in getDetails and getContexts run without null checks.
        this.incidentDetails = incidentDetails == null ? Collections.emptyList() : Collections.unmodifiableList(incidentDetails);
        this.incidentContextLinks = incidentContextLinks == null ? Collections.emptyList() : Collections.unmodifiableList(incidentContextLinks);
        this.incidentContextImages = incidentContextImages == null ? Collections.emptyList() : Collections.unmodifiableList(incidentContextImages);
    }

    @JsonProperty("eventType")
    public String getEventType() {
        return eventType;
    }

    @JsonProperty("incidentDescription")
    public String getIncidentDescription() {
        return incidentDescription;
    }

    @JsonProperty("incidentKey")
    public String getIncidentKey() {
        return incidentKey;
    }

    @JsonProperty("client")
    public String getClient() {
        return client;
    }

    @JsonProperty("clientURL")
    public String getClientURL() {
        return clientURL;
    }

    @JsonProperty("incidentDetails")
    public List<IncidentDetail> getIncidentDetails() {
        return incidentDetails;
    }

    @JsonProperty("incidentContextLinks")
    public List<IncidentContextLink> getIncidentContextLinks() {
        return incidentContextLinks;
    }

    @JsonProperty("incidentContextImages")
    public List<IncidentContextImage> getIncidentContextImages() {
        return incidentContextImages;
    }

    /**
     * Excluded from JSON because it is derived from incidentDetails. Each call builds a new map.
     */
    @JsonIgnore
    public Map<String, String> getDetails() {
        return fromIncidentDetails(incidentDetails);
    }

    // Links first, then images, each as a map of its non-null attributes plus its type
    @JsonIgnore
    public List<Map<String, String>> getContexts() {
        // Example: one link with href "h" and no text, then one image with src "s", href "u" and
        // no alt, gives [{type=link, href=h}, {type=image, src=s, href=u}]. LinkedHashMap keeps
        // "type" first in each map.
        List<Map<String, String>> result = new ArrayList<>();
        for (IncidentContextLink link : incidentContextLinks) {
            Map<String, String> map = new LinkedHashMap<>();
            map.put("type", "link");
            // href here, and src for images, are put even when null, so the map can hold a null
            // value for them. Only text, the image href and alt are skipped when null.
            map.put("href", link.href);
            if (link.text != null) {
                map.put("text", link.text);
            }
            result.add(map);
        }
        for (IncidentContextImage image : incidentContextImages) {
            Map<String, String> map = new LinkedHashMap<>();
            map.put("type", "image");
            map.put("src", image.src);
            if (image.href != null) {
                map.put("href", image.href);
            }
            if (image.alt != null) {
                map.put("alt", image.alt);
            }
            result.add(map);
        }
        return result;
    }

    /**
     * Builds an insertion-ordered map. If two details share a name, the later value replaces the
     * earlier one while the key keeps its first position: [a=1, b=2, a=3] gives {a=3, b=2}. A null
     * name or value is stored as is.
     */
    private Map<String, String> fromIncidentDetails(List<IncidentDetail> details) {
        Map<String, String> result = new LinkedHashMap<>();
        if (details != null) {
            for (IncidentDetail detail : details) {
                result.put(detail.name, detail.value);
            }
        }
        return result;
    }

    /**
     * Unknown JSON properties are ignored instead of failing the binding. The required flags are
     * schema hints only, so name or value may still be null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class IncidentDetail {

        @Annotations.SchemaProperty(title = "Name", required = true)
        public String name;

        @Annotations.SchemaProperty(title = "Value", required = true)
        public String value;

    }

    /**
     * Jackson fills this class through its public fields and ignores unknown properties.
     * getContexts always copies src, and copies href and alt only when they are non-null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class IncidentContextImage {

        @Annotations.SchemaProperty(title = "Source", required = true, description = "HTML 'src' tag for the image. Should be always secure connection (https://).")
        public String src;

        @Annotations.SchemaProperty(title = "Target Link", required = true, description = "URL to open when clicked on the image.")
        public String href;

        @Annotations.SchemaProperty(title = "Alternate Text", required = false, description = "HTML 'alt' tag for the image.")
        public String alt;
    }

    /**
     * Jackson fills this class through its public fields and ignores unknown properties.
     * getContexts always copies href and adds text only when it is non-null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class IncidentContextLink {

        @Annotations.SchemaProperty(title = "Target Link", required = true, description = "URL to open when clicked on the link.")
        public String href;

        @Annotations.SchemaProperty(title = "Text", required = false, description = "Arbitrary text explaining the URL.")
        public String text;

    }

}
