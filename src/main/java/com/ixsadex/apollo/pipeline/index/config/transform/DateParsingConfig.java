/*
 * Holds the settings of a date-parsing pipeline stage, read from and written back to JSON through
 * Jackson, and builds the DateUtils helper that does the parsing. The constructor is the one place
 * where missing values are filled in: absent flags become false, an absent timezone becomes the
 * UTC ID, and the locale tag is normalized or set to English. Both the getters and the helper see
 * these normalized values rather than the raw JSON ones. So a config written back out carries the
 * defaults explicitly.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeName(DateParsingConfig.TYPE)
@Schema(
    type = DateParsingConfig.TYPE,
    title = "Date Parsing",
    description = "This stage converts dates from any arbitrary input format into Solr's date format",
    category = "Field Transformation",
    categoryPriority = 6
)
public class DateParsingConfig extends StageConfig {
  private static final Logger LOG = LoggerFactory.getLogger(DateParsingConfig.class);

  private static final long serialVersionUID = -3068267956554627247L;

  public static final String TYPE = "date-parsing";

  @SchemaProperty(
      title = "Require Timezone",
      description = "Accept only formats that explicitly specify the timezone",
      defaultValue = "false"
  )
  private final boolean requireTimezone;

  @SchemaProperty(
      title = "Ignore Invalid",
      description = "When false invalid date strings will cause the whole document to be rejected. " +
          "When true invalid values are silently discarded",
      defaultValue = "false"
  )
  private final boolean ignoreInvalid;

  @SchemaProperty(
      title = "Split Local Date Into Parts",
      description = "Split local date (in the local timezone) into parts and store in <part>.local.<sourceField> fields",
      defaultValue = "false",
      hints = "advanced"
  )
  private final boolean splitLocal;

  @SchemaProperty(
      title = "Split UTC Date Into Parts",
      description = "Split UTC date (in the UTC timezone) into parts and store in <part>.utc.<sourceField> fields",
      defaultValue = "false",
      hints = "advanced"
  )
  private final boolean splitUTC;

  @SchemaProperty(
      title = "Source Fields"
  )
  private final List<String> sourceFields = new ArrayList<String>(3);

  @SchemaProperty(
      title = "Date Formats",
      description = "Custom date formats, or empty for default formats"
  )
  private final List<String> dateFormats = new ArrayList<String>(3);

  @JsonProperty("defaultTimezone")
  @SchemaProperty(
      name = "defaultTimezone",
      title = "Default Timezone",
      description = "Timezone to assume if one is not present in the incoming date"
  )
  private final String defaultTimezone;

  @JsonProperty("defaultLocale")
  @SchemaProperty(
      name = "defaultLocale",
      title = "Default Locale",
      description = "Locale to assume if different from Locale.ENGLISH. This uses IETF BCP 47 codes."
  )
  private final String defaultLocale;

  /**
   * Built once in the constructor and kept out of the JSON form, so a config read back from JSON
   * rebuilds it from the serialized settings instead of storing it.
   */
  @JsonIgnore
  private final DateUtils dateUtils;

  /**
   * Any argument may be null when its JSON key is absent, because Jackson passes null for missing
   * creator properties; this is why each value is checked below.
   */
  @JsonCreator
  public DateParsingConfig(@JsonProperty("id") final String id,
                           @JsonProperty("sourceFields") final List<String> sourceFields,
                           @JsonProperty("dateFormats") final List<String> dateFormats,
                           @JsonProperty("requireTimezone") final Boolean requireTimezone,
                           @JsonProperty("ignoreInvalid") final Boolean ignoreInvalid,
                           @JsonProperty("splitLocal") final Boolean splitLocal,
                           @JsonProperty("splitUTC") final Boolean splitUTC,
                           @JsonProperty("defaultTimezone") final String defaultTimezone,
                           @JsonProperty("defaultLocale") final String defaultLocale) {
    super(id);
    // Each boxed Boolean is unboxed only after a null check, so a missing flag yields false
    // instead of a NullPointerException.
    this.requireTimezone = requireTimezone != null ? requireTimezone : false;
    this.ignoreInvalid = ignoreInvalid != null ? ignoreInvalid : false;
    this.splitLocal = splitLocal != null ? splitLocal : false;
    this.splitUTC = splitUTC != null ? splitUTC : false;
    // TimeZone.getTimeZone("UTC").getID() returns "UTC", so an absent timezone is stored as that
    // ID.
    this.defaultTimezone = defaultTimezone != null ? defaultTimezone : TimeZone.getTimeZone("UTC").getID();
    // The incoming lists are copied into this object's own ArrayLists, so later changes to the
    // lists Jackson or a caller passed in do not reach this config.
    if (sourceFields != null) {
      this.sourceFields.addAll(sourceFields);
    }
    if (dateFormats != null) {
      this.dateFormats.addAll(dateFormats);
    }
    if (defaultLocale != null) {
      // forLanguageTag normalizes the BCP 47 tag, so for example "en-us" comes back from
      // toLanguageTag as "en-US", and that normalized form is what gets stored.
      Locale loc = Locale.forLanguageTag(defaultLocale);
      if (loc != null) {
        this.defaultLocale = loc.toLanguageTag();
      } else {
        this.defaultLocale = Locale.ENGLISH.toLanguageTag();
      }
    } else {
      this.defaultLocale = Locale.ENGLISH.toLanguageTag();
    }

    // Placed after every field is assigned so DateUtils receives the defaulted values held in the
    // fields, the same settings the getters report.
    dateUtils = new DateUtils(this.requireTimezone, this.dateFormats, this.defaultLocale, this.defaultTimezone);

  }

  @JsonProperty("ignoreInvalid")
  public boolean isIgnoreInvalid() {
    return ignoreInvalid;
  }

  @JsonProperty("requireTimezone")
  public boolean isRequireTimezone() {
    return requireTimezone;
  }

  @JsonProperty("splitLocal")
  public boolean isSplitLocal() {
    return splitLocal;
  }

  @JsonProperty("splitUTC")
  public boolean isSplitUTC() {
    return splitUTC;
  }

  /**
   * Returns the internal list itself, not a copy, so a caller that edits it changes this config's
   * state.
   */
  @JsonProperty("sourceFields")
  public List<String> getSourceFields() {
    return sourceFields;
  }

  @JsonProperty("dateFormats")
  public List<String> getDateFormats() {
    return dateFormats;
  }

  @JsonProperty("defaultTimezone")
  public String getDefaultTimezone() {
    return defaultTimezone;
  }

  @JsonProperty("defaultLocale")
  public String getDefaultLocale() {
    return defaultLocale;
  }

  /**
   * Left out of the JSON form; callers use it to parse values with the settings this config was
   * built with.
   */
  @JsonIgnore
  public DateUtils getDateUtils() {
    return dateUtils;
  }
}
