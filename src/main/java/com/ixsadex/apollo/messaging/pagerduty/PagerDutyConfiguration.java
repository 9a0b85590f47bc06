package com.ixsadex.apollo.messaging.pagerduty;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.pipeline.schema.Annotations;

/**
 * Jackson uses this type name to pick this class when reading a polymorphic configuration. It
 * matches the schema type below.
 */
@JsonTypeName("pagerduty-config")
@Annotations.Schema(type = "pagerduty-config",
        title = "PagerDuty Message Service",
        description = "This Service sends messages that trigger PagerDuty alerts")
public class PagerDutyConfiguration extends MessageServiceConfiguration {

    /* A Key required by PagerDuty API to trigger, acknowledge and resolve incidents.
       You need to use the API Key of the Service you will be using for Fusion Alerts.
       See Services page (Configuration->Services) of your PagerDuty account for more details.
     */
    @Annotations.SchemaProperty(title = "PagerDuty Service Key", required = true, hints = "secret",
            description = "A Key required by PagerDuty API to trigger, acknowledge and resolve incidents. " +
                    "You need to use the API Key of the Service you will be using for Fusion Alerts. " +
                    "See Services page (Configuration->Services) of your PagerDuty account for more details.")
    @Annotations.StringProperty(minLength = 1)
    private final String serviceKey;

    /**
     * The PagerDuty API URL setting.
     */
    @Annotations.SchemaProperty(title = "PagerDuty Service API URL", required = true,
            defaultValue = "https://events.pagerduty.com/generic/2010-04-15/create_event.json",
            description = "The PagerDuty Integration API URL. The PagerDuty Messaging Service will POST a JSON objects there.")
    @Annotations.StringProperty(minLength = 1)
    String apiURL;

    /**
     * Neither argument is checked here. The required and minLength rules come only from the schema
     * annotations.
     */
    @JsonCreator
    public PagerDutyConfiguration(@JsonProperty("serviceKey") String serviceKey,
                                  @JsonProperty("apiURL") String apiURL) {
        // "pagerduty" is the type that both PagerDutyMessageService and
        // PagerDutyMessageServiceBuilder register under.
        super("pagerduty");
        this.serviceKey = serviceKey;
        this.apiURL = apiURL;
    }

    @JsonProperty
    public String getServiceKey() {
        return serviceKey;
    }

    /**
     * Every event is POSTed to this URL exactly as stored. No default is applied in this class.
     */
    @JsonProperty
    public String getApiURL() {
        return apiURL;
    }
}
