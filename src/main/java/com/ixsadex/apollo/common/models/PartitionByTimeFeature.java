/*
 * Reads a partition-by-time feature's loosely typed params into validated, typed settings and uses
 * them to place timestamps into fixed-length time partitions. The constructor parses the period
 * (for example "6HOURS") into a count, a unit and a length in milliseconds, and fills the name
 * prefix, date pattern, time zone and maintenance options from params or defaults.
 * findPartitionDate steps from a start point given by getStartScanFrom to find the start of a
 * timestamp's period. getCollectionNameForDate turns such a start into a collection name. All
 * settings are final after construction, so the per-thread formatter and the cached JSON string
 * rely on them staying fixed.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ixsadex.apollo.common.PartitionByTimeFeatureConstants;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PartitionByTimeFeature extends Feature implements PartitionByTimeFeatureConstants {

  /**
   * Runs the full constructor on the generic feature's name, collection, params and enabled flag,
   * so every parse and check below applies; an invalid timePeriod throws here.
   */
  public static PartitionByTimeFeature fromFeature(Feature feature) {
    return new PartitionByTimeFeature(feature.name, feature.collectionId, feature.params, feature.enabled);
  }

  /**
   * One to four digits followed by an upper-case unit name that TimeUnit.valueOf accepts; "0DAYS"
   * matches but is rejected later, while lower-case units or spaces fail the match.
   */
  private static final Pattern TIME_PERIOD_PATTERN = Pattern.compile("^(\\d{1,4})(MINUTES|HOURS|DAYS)$");

  /**
   * One SimpleDateFormat per thread because that class keeps mutable state; initialValue runs on
   * the first get(), after construction, so the pattern and zone it reads are already set.
   */
  private ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
    @Override
    protected SimpleDateFormat initialValue() {
      SimpleDateFormat sdf = new SimpleDateFormat(getDateTimePattern());
      sdf.setTimeZone(TimeZone.getTimeZone(getTimezoneId()));
      return sdf;
    }
  };

  @Annotations.SchemaProperty(
    name = "timestampFieldName",
    title = "Timestamp Field Name",
    description = "Name of the field that identifies the timestamp of a document to use for partition assignment.",
    defaultValue = "timestamp_tdt",
    required = false)
  @JsonProperty("timestampFieldName")
  public final String timestampFieldName;

  @Annotations.SchemaProperty(
    name = "timePeriod",
    title = "Partition Time Period",
    description = "The time period for each partition. Pattern #MINUTES|HOURS|DAYS",
    defaultValue = "1DAYS",
    required = false)
  @JsonProperty("timePeriod")
  public final String timePeriod;

  @Annotations.SchemaProperty(
    name = "maxActivePartitions", 
    title = "Max Active Partitions", 
    description = "Max number of active partitions to query.",
    required = false)
  @JsonProperty("maxActivePartitions")
  public final Integer maxActivePartitions;  

  @Annotations.SchemaProperty(
      name = "deleteExpired", 
      title = "Delete Expired Partitions", 
      description = "If true, partitions that fall outside of the max active partition window "
        + "will be deleted during scheduled maintenance, default is false.",
      required = false)
  @JsonProperty("deleteExpired")
  public final boolean deleteExpired;  

  @Annotations.SchemaProperty(
      name = "preemptiveCreateEnabled",
      title = "Preemptive Create Enabled",
      hints = "advanced",
      description = "Set to true to enable preemptive creation of soon to be needed partitions.",
      defaultValue = "true",
      required = false)
  @JsonProperty("preemptiveCreateEnabled")
  public final boolean preemptiveCreateEnabled;

  @Annotations.SchemaProperty(
      name = "scheduleIntervalMinutes", 
      title = "Schedule Interval", 
      description = "Interval (in minutes) for running scheduled maintenance in the background.",
      hints = "advanced",
      defaultValue = "5",
      required = false)
  @JsonProperty("scheduleIntervalMinutes")
  public final int scheduleIntervalMinutes;

  @Annotations.SchemaProperty(
      name = "numShards", 
      title = "Partition Num Shards", 
      description = "Number of shards for partition collections, default is based on the main Fusion collection.",
      hints = "advanced",
      required = false)
  @JsonProperty("numShards")
  public final Integer numShards;

  @Annotations.SchemaProperty(
      title = "Partition Replication Factor", 
      description = "Replication factor for partition collections, default is based on the main Fusion collection.",
      hints = "advanced",
      required = false)
  @JsonProperty("replicationFactor")
  public final Integer replicationFactor;

  @Annotations.SchemaProperty(
      name = "configName", 
      title = "Partition Config Name", 
      description = "Name of the Solr configuration set for partition collections, default is based on the main Fusion collection.",
      hints = "advanced",
      required = false)
  @JsonProperty("configName")
  public final String configName;  
  
  /**
   * Derived in the constructor; timeFrameMs is timeFrame converted through timeUnit, for example
   * 6HOURS gives 21600000.
   */
  private final String timezoneId;
  private final int timeFrame;
  private final TimeUnit timeUnit;
  private final long timeFrameMs;
  private final String dateTimePattern;
  private final String partitionNamePrefix;
  
  /**
   * Filled by toString on its first call and returned unchanged after that.
   */
  private String jsonStr = null;
  
  @JsonCreator
  public PartitionByTimeFeature(
      @JsonProperty("name") String name,
      @JsonProperty("collectionId") String collectionId,
      @JsonProperty("params") Map<String, Object> params,
      @JsonProperty("enabled") boolean enabled)
  {
    super(name, collectionId, params, enabled);

    // time period, defaults to one day
    String timePeriod = getParamAsString("timePeriod", "1DAYS");

    // The match must succeed before group(1) and group(2) are read further down.
    Matcher matcher = TIME_PERIOD_PATTERN.matcher(timePeriod);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Invalid timePeriod '"+timePeriod+"' specified for "+
          "partitionByTime"+" feature!");
    }
    
    timestampFieldName = getParamAsString("timestampFieldName", "timestamp_tdt");

    // time zone
    timezoneId = getParamAsString("timezoneId", "UTC");

    // By default names for collection "logs" start with "logs_".
    partitionNamePrefix = getParamAsString("partitionNamePrefix", collectionId+"_");

    // At most four digits cannot overflow an int; the check below rejects zero values such as
    // "0HOURS" or "0000DAYS".
    timeFrame = Integer.parseInt(matcher.group(1));
    if (timeFrame <= 0) {
      throw new IllegalArgumentException("Invalid timePeriod '"+timePeriod+"' specified for "+
          "partitionByTime"+" feature!");
    }
    timeUnit = TimeUnit.valueOf(matcher.group(2));
    timeFrameMs = TimeUnit.MILLISECONDS.convert(timeFrame, timeUnit);

    // The default pattern has the same granularity as the unit, so names change from one period to
    // the next; a custom pattern coarser than the period gives several periods the same name.
    dateTimePattern = getParamAsString("dateTimePattern", getDefaultDateTimePattern(timeUnit));
    
    numShards = getParamAsInt("numShards", null);
    replicationFactor = getParamAsInt("replicationFactor", null);
    configName = getParamAsString("configName", null);
    
    maxActivePartitions = getParamAsInt("maxActivePartitions", null);
    // A missing value stays null; zero or negative values stop construction.
    if (maxActivePartitions!=null && maxActivePartitions <= 0) {
      throw new IllegalArgumentException("Value for maxActivePartitions must be strictly greater than zero!");
    }
    
    // Only the exact string "true" (or a Boolean true, whose toString is "true") enables these;
    // "TRUE" or "yes" count as false.
    deleteExpired = "true".equals(getParamAsString("deleteExpired", "false"));
    preemptiveCreateEnabled = "true".equals(getParamAsString("preemptiveCreateEnabled", "true"));
    
    Integer mins = getParamAsInt("scheduleIntervalMinutes", null);
    // Without an explicit value, periods under five minutes get a 1-minute interval and others 5:
    // 2MINUTES is 120000 ms, below 300000, so 1; 1HOURS gives 5.
    scheduleIntervalMinutes = (mins != null) ? mins : (timeFrameMs < (5*60000L) ? 1 : 5);
    
    // Rebuilt from the parsed numbers, so "007HOURS" is exposed as "7HOURS".
    this.timePeriod = this.timeFrame+this.timeUnit.toString();
  }

  /**
   * Steps from the scan start by timeFrameMs while the timestamp is after the candidate, returning
   * the start of the last step. For 6HOURS in UTC and 14:30, next moves 00:00, 06:00, 12:00, 18:00
   * and prev ends at 12:00. The number of steps grows with the periods since the scan start, up to
   * a year's worth for multi-day periods.
   */
  @JsonIgnore
  public Date findPartitionDate(Date timestamp) {
    // do the simple thing here ... linear scan to find the correct time range
    // for the given ts
    Date next = getStartScanFrom(timestamp);

    // start with the scan start time
    long prev = next.getTime();
    while (timestamp.after(next)) {
      prev = next.getTime();
      next.setTime(prev + timeFrameMs);
    }

    // The Calendar round trip yields a new Date for the instant prev.
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezoneId));
    cal.setTimeInMillis(prev);
    return cal.getTime();
  }

  /**
   * Truncates to midnight in the feature's zone, so minute and hour periods restart at each local
   * midnight; multi-day periods also move to the first day of that year, so 3DAYS periods begin on
   * days 1, 4, 7 and so on.
   */
  protected Date getStartScanFrom(Date ts) {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezoneId));
    cal.setTimeInMillis(ts.getTime());
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);

    if (timeUnit == TimeUnit.DAYS && (timeFrame > 1)) {
      // multi-day periods are counted from the first day of the year
      cal.set(Calendar.DAY_OF_YEAR, 1);
    }

    return cal.getTime();
  }

  @JsonProperty("partitionNamePrefix")
  public String getPartitionNamePrefix() {
    return partitionNamePrefix;
  }

  @JsonProperty("dateTimePattern")
  public String getDateTimePattern() {
    return dateTimePattern;
  }

  @JsonProperty("timezoneId")
  public String getTimezoneId() {
    return timezoneId;
  }

  /**
   * Prefix plus the date formatted in the feature's zone; with the default HOURS pattern the name
   * ends in year_month_day_hour.
   */
  @JsonIgnore
  public String getCollectionNameForDate(Date date) {
    return partitionNamePrefix + dateFormatter.get().format(date);
  }

  @JsonIgnore
  public long getTimeFrameMs() {
    return timeFrameMs;
  }

  @JsonIgnore
  public int getTimeFrame() {
    return timeFrame;
  }

  @JsonIgnore
  public TimeUnit getTimeUnit() {
    return timeUnit;
  }
  
  /**
   * Depends only on collectionId, so features on the same collection share one id.
   */
  @JsonIgnore
  public String getScheduleId() {
    return "partitionMaintenance-"+collectionId;
  }

  /**
   * Any non-null value is turned into text with toString, so numbers and booleans work; a missing
   * or null value gives the default.
   */
  protected String getParamAsString(String paramName, String defaultIfNull) {
    Object paramValue = params.get(paramName);
    return (paramValue != null) ? paramValue.toString() : defaultIfNull;
  }
  
  /**
   * Numbers are truncated by intValue (2.9 gives 2); other values are parsed as text, and a
   * non-numeric string throws NumberFormatException out of the constructor.
   */
  protected Integer getParamAsInt(String paramName, Integer defaultIfNull) {
    Object paramValue = params.get(paramName);
    if (paramValue != null) {
      return (paramValue instanceof Number) ? ((Number)paramValue).intValue() : 
        Integer.parseInt(paramValue.toString());
    }
    
    return defaultIfNull;
  }
    
  /**
   * DAYS and every other unit fall back to the day-only pattern.
   */
  protected String getDefaultDateTimePattern(TimeUnit timeUnit) {
    if (timeUnit == TimeUnit.HOURS)
      return "yyyy_MM_dd_HH";
    
    if (timeUnit == TimeUnit.MINUTES)
      return "yyyy_MM_dd_HH_mm";
    
    return "yyyy_MM_dd";
  }

  /**
   * Serialized once with a new ObjectMapper and reused; if serialization fails the superclass
   * string is cached instead.
   */
  @Override
  public String toString() {
    if (jsonStr == null) {
      ObjectMapper objectMapper = new ObjectMapper();
      try {
        jsonStr = objectMapper.writeValueAsString(this);
      } catch (IOException e) {
        jsonStr = super.toString();
      }
    }
    return jsonStr;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) return false;

    PartitionByTimeFeature that = (PartitionByTimeFeature) o;

    // The period is compared by its length in milliseconds, so 60MINUTES and 1HOURS pass this
    // check.
    if (timeFrameMs != that.timeFrameMs) return false;
    if (deleteExpired != that.deleteExpired) return false;
    if (scheduleIntervalMinutes != that.scheduleIntervalMinutes) return false;
    if (preemptiveCreateEnabled != that.preemptiveCreateEnabled) return false;    
    if (!timezoneId.equals(that.timezoneId)) return false;
    if (!timestampFieldName.equals(that.timestampFieldName)) return false;    
    if (!dateTimePattern.equals(that.dateTimePattern)) return false;
    if (!partitionNamePrefix.equals(that.partitionNamePrefix)) return false;
    if (!Objects.equals(numShards, that.numShards)) return false;
    if (!Objects.equals(replicationFactor, that.replicationFactor)) return false;
    if (!Objects.equals(configName, that.configName)) return false;
    if (!Objects.equals(maxActivePartitions, that.maxActivePartitions)) return false;
    
    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + timestampFieldName.hashCode();
    result = 31 * result + timezoneId.hashCode();
    result = 31 * result + timeFrame;
    result = 31 * result + timeUnit.hashCode();
    result = 31 * result + dateTimePattern.hashCode();
    result = 31 * result + partitionNamePrefix.hashCode();
    result = 31 * result + (deleteExpired ? 1 : 0);
    result = 31 * result + scheduleIntervalMinutes;
    result = 31 * result + (preemptiveCreateEnabled ? 1 : 0);
    return result;
  }
}
