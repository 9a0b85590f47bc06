/*
 * Groups the system-level settings shared by connectors. Fetch concurrency, queue and timeout
 * limits sit under fetchSettings, and retry and buffering options for pipeline calls sit under
 * pipelineSettings. Each nested interface is a schema model whose annotations declare defaults and
 * allowed ranges. Those annotations hold all the numbers here; no values are computed.
 */
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

/**
 * The {@link CoreConfig} is the container of common ConnectorPlugin core properties.
 */
public interface CoreConfig extends Model {
  /**
   * Returns the {@link FetchSystemSettings} container for Connector fetch settings.
   */
  @Property(title = "Fetch Settings", description = "System level settings for controlling fetch behavior and performance.")
  FetchSystemSettings fetchSettings();

  /**
   * Returns the {@link PipelineSystemSettings} container for Connector IndexPipeline API settings.
   */
  @Property(title = "Pipeline Settings", description = "System level settings for IndexPipeline API calls.")
  PipelineSystemSettings pipelineSettings();

  interface PipelineSystemSettings extends Model {
    @Property
    PipelineEmitterRetryConfig retryOptions();
  }

  /**
   * Inherits the general retry properties (delay, factor, delay cap, retry count, time limit,
   * error exclusions) and adds only the in-memory buffer threshold for pipeline calls.
   */
  @ObjectSchema
  interface PipelineEmitterRetryConfig extends RetryConfig.Properties, Model {
    /**
     * Equals Integer.MAX_VALUE, the same value as the declared schema maximum for
     * maxInMemoryBuffer.
     */
    Integer MAX_IN_MEM_BUFFER = Integer.MAX_VALUE;

    /**
     * The default 4.0E6 is 4,000,000 bytes, about 3.8 MiB. The minimum of 1000 bytes means even
     * tiny thresholds still buffer small items in memory.
     */
    @NumberSchema(defaultValue = 4.0E6d, minimum = 1000, maximum = Integer.MAX_VALUE)
    @Property(title = "Maximum In-Memory Buffer",
        description = "The maximum in-memory buffer size (bytes) before content is temporarily spilled-over to disk." +
            "This allows the indexing process to retry content without forcing the Connector to provide it again." +
            "Content smaller than this setting is buffered in-memory.")
    Integer maxInMemoryBuffer();
  }

  @ObjectSchema
  interface FetchSystemSettings extends Model {

    /**
     * 15000 ms is 15 seconds; it is used below as the declared default of
     * fetchRequestCheckInterval, so the constant and the schema default stay in step.
     */
    long DEFAULT_FETCH_REQ_CHECK_INTERVAL = 15000L;

    @NumberSchema(defaultValue = 20, minimum = 1, maximum = 500)
    @Property(title = "Fetch Threads",
        description = "Maximum number of fetch threads; defaults to 20." +
            "This setting controls the number of threads that call the Connectors fetch method." +
            "Higher values can, but not always, help with overall fetch performance.")
    int numFetchThreads();

    /**
     * Queue size counts items, not bytes; the default 10,000 sits well below the 500,000 ceiling.
     */
    @NumberSchema(defaultValue = 10000, minimum = 1, maximum = 500_000)
    @Property(title = "Fetch Item Queue Size",
        description = "Size of the fetch item queue." +
            "Larger values result in increased memory usage, but potentially higher performance." +
            "Default is 10k.")
    int fetchItemQueueSize();

    /**
     * The range is 1,000 ms to 500,000 ms, that is 1 second to about 8.3 minutes.
     */
    @NumberSchema(defaultValue = DEFAULT_FETCH_REQ_CHECK_INTERVAL, minimum = 1000, maximum = 500_000)
    @Property(title = "Fetch request check interval(ms)",
        description = "The amount of time to wait before check if a request is done")
    long fetchRequestCheckInterval();

    /**
     * The default 300,000 ms is 5 minutes. The maximum 500,000 ms is about 8.3 minutes.
     */
    @NumberSchema(defaultValue = 300_000, minimum = 1000, maximum = 500_000)
    @Property(title = "Fetch response scheduled timeout(ms)",
        description = "The maximum amount of time for a response to be scheduled. " +
            "The task will be canceled if this setting is exceeded.")
    long fetchResponseScheduledTimeout();

    /**
     * Unlike the scheduled timeout, the minimum here is 1 ms and the maximum is 600,000 ms, that
     * is 10 minutes. The default is again 5 minutes.
     */
    @NumberSchema(defaultValue = 300_000, minimum = 1, maximum = 600_000)
    @Property(title = "Fetch response completion timeout(ms)", description = "The maximum amount of time for a response " +
        "to be completed. If exceeded, the task will be retried if the job is still running")
    long fetchResponseCompletedTimeout();

    @BooleanSchema(defaultValue = false)
    @Property(title = "Index metadata", description = "When enabled the metadata of skipped items will be indexed to the content collection")
    boolean indexMetadata();

    @BooleanSchema(defaultValue = false)
    @Property(title = "Index content fields", description = "When enabled, content fields will be indexed to the crawl-db collection")
    boolean indexContentFields();

    /**
     * This is the only flag in this group that defaults to true; indexMetadata and
     * indexContentFields both default to false.
     */
    @BooleanSchema(defaultValue = true)
    @Property(title = "Enable Plugin Parsing",
        description = "When enabled, raw content is parsed by the plugin to produce documents. " +
            "When disabled, raw content is streamed from the plugin then parsed by the configured index-pipeline.")
    boolean pluginParsing();
  }
}
