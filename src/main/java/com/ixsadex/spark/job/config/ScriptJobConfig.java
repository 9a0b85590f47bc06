/*
 * Carries a Scala script and the Spark settings, shell options and environment variables to run it
 * with, as a Jackson-bound job config. Each option list starts as an empty LinkedList owned by the
 * instance, and the JSON constructor copies any supplied entries into it, so absent lists read
 * back as empty. The deprecated map-based constructor converts its map to key/value pairs and
 * delegates with no shell or environment options.
 */
package com.ixsadex.spark.job.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.spark.SparkJobConfig;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Configuration for running an arbitrary Scala script in a Spark Shell within Fusion
 */
@Schema(
        type = ScriptJobConfig.TYPE,
        title = "Script",
        description = "Run a custom Scala script as a Fusion Job.")
@JsonTypeName(ScriptJobConfig.TYPE)
public class ScriptJobConfig extends SparkJobConfig implements Serializable {
    public static final String TYPE = "script";

    @SchemaProperty(
            title = "Scala Script",
            description = "Custom script written in Scala to be executed in Fusion as a Spark job.",
            hints = {"lengthy", "code/scala"},
            required = true
    )
    protected final String script;

    /**
     * Final references to mutable lists: the getters hand out these same lists, so anything added
     * through a getter changes this config.
     */
    @SchemaProperty(
            title = "Spark Settings",
            description = "Spark configuration settings.",
            hints = {"advanced"})
    protected final List<KeyValue> sparkConfig = new LinkedList<>();

    @SchemaProperty(
            title = "Spark Shell Options",
            description = "Additional options to pass to the Spark shell when running this job.",
            hints = {"advanced"})
    protected final List<KeyValue> shellOptions = new LinkedList<>();

    @SchemaProperty(
            title = "Env Options",
            description = "Additional environment variables to set for Spark driver before running this job",
            hints = {"advanced"})
    protected final List<KeyValue> envOptions = new LinkedList<>();

    @Deprecated
    public ScriptJobConfig(String id, String script, Map<String, String> sparkConfig) {
        // Passing null for both option lists leaves them empty, through the null checks in the
        // main constructor.
        this(id, script, KeyValue.toKeyValues(sparkConfig), null, null);
    }

    @JsonCreator
    public ScriptJobConfig(@JsonProperty("id") String id,
                           @JsonProperty("script") String script,
                           @JsonProperty("sparkConfig") List<KeyValue> sparkConfig,
                           @JsonProperty("shellOptions") List<KeyValue> shellOptions,
                           @JsonProperty("envOptions") List<KeyValue> envOptions) {

        super(id);
        this.script = script;

        // A null list is skipped because addAll would throw on it; entries are copied, so later
        // changes to the caller's list do not reach this config.
        if (sparkConfig != null && !sparkConfig.isEmpty())
            this.sparkConfig.addAll(sparkConfig);

        if (shellOptions != null)
            this.shellOptions.addAll(shellOptions);

        if (envOptions != null)
            this.envOptions.addAll(envOptions);
    }

    @JsonProperty("script")
    public String getScript() {
        return script;
    }

    @JsonProperty("shellOptions")
    public List<KeyValue> getShellOptions() { return shellOptions; }

    @JsonProperty("sparkConfig")
    public List<KeyValue> getSparkConfig() {
        return sparkConfig;
    }

    @JsonProperty("envOptions")
    public List<KeyValue> getEnvOptions() {
        return envOptions;
    }

    /**
     * Prints the whole script text along with the inherited id and additionalProperties fields, so
     * the output grows with the script's length.
     */
    @Override
    public String toString() {
        return "ScriptJobConfig{" +
                "script='" + script + '\'' +
                ", sparkConfig=" + sparkConfig +
                ", shellOptions=" + shellOptions +
                ", envOptions=" + envOptions +
                ", additionalProperties=" + additionalProperties +
                ", id='" + id + '\'' +
                '}';
    }
}
