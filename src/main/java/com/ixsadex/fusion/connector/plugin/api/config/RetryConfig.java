/*
 * Declares retry settings as a schema model. These are an initial delay that grows by a factor up
 * to a cap, a limit by attempt count or total time, and regexes for errors that must not be
 * retried. CoreConfig's pipeline retry options extend the nested Properties, so changing it also
 * changes the pipeline retry settings.
 */
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.Set;

/**
 * {@link RetryConfig} is the container for retry configuration.
 */
public interface RetryConfig extends Model {

  /**
   * Returns the {@link Properties} for fetch retry management.
   *
   * @return Fetch retry configuration
   */
  @Property
  Properties fetchRetryProperties();

  @ObjectSchema(title = "Retry Options",
    description = "A set of options for configuring retry behavior."
  )
  interface Properties extends Model {
    /**
     * Traced with the defaults, as the description states the backoff: waits of 1000, 2000, 4000
     * and 8000 ms, each multiplied by delayFactor 2, until they reach maxDelayTimeMs of 300,000
     * ms.
     */
    @NumberSchema(defaultValue = 1000, minimum = 1)
    @Property(title = "Retry Delay",
        description = "Sets the delay between retries, exponentially backing off to the maxDelayTimeMs and multiplying successive delays by the delayFactor",
        required = true)
    long delayMs();

    /**
     * A factor of 1, the minimum, keeps every wait equal to delayMs, so the backoff becomes a
     * fixed interval.
     */
    @NumberSchema(defaultValue = 2, minimum = 1, maximum = 100)
    @Property(title = "Delay Factor",
        description = "The retryer will retry failed operations in the case that they might succeed if attempted again. The retryer will sleep an exponential amount of time after the first failed attempt and retry in exponentially incrementing amounts after each failed attempt up to the maximumTime. nextWaitTime = exponentialIncrement * multiplier.",
        required = true)
    long delayFactor();

    /**
     * The default 300,000 ms is 5 minutes. The maximum 600,000 ms is 10 minutes.
     */
    @NumberSchema(defaultValue = 300_000, minimum = 1, maximum = 600_000)
    @Property(title = "Maximum Delay Time",
        description = "The maximum time wait time between successive retries.",
        required = true)
    long maxDelayTimeMs();

    /**
     * Zero is within range and means no retries. Per the descriptions, a set count takes
     * precedence over maxTimeLimitMs.
     */
    @NumberSchema(defaultValue = 3, minimum = 0, maximum = 100)
    @Property(title = "Maximum Retries",
        description = "The retryer will retry failed operations in the case that they might succeed if attempted again."+
            " This parameter states the number of attempts to retry until giving up."
            +" This parameter, if specified, will override the \"Stop retrying after time (milliseconds)\" parameter.")
    int maxRetries();

    /**
     * The default 600,000 ms is 10 minutes. The maximum 28,800,000 ms is 8 hours.
     */
    @NumberSchema(defaultValue = 600_000, minimum = 1, maximum = 28_800_000)
    @Property(title = "Maximum Time Limit",
        description = "This setting is used to limit the maximum amount of time spent on retries. "
            +"Note: this will be ignored if \"Maximum Retries\" is specified.")
    long maxTimeLimitMs();

    /**
     * Each regex is 1 to 256 characters and has no declared default. Per the description, a match
     * on the exception class or message stops retrying that request.
     */
    @ArraySchema
    @StringSchema(minLength = 1, maxLength = 256)
    @Property(title = "Error Exclusions",
        description = "Optional regex list that will be matched against failed attempts exception class and message. If any regex matches, do not retry this request. This is needed to prevent the retryer from retrying non-recoverable errors that were not already ignored by the connector implementation.")
    Set<String> errorExclusions();
  }
}
