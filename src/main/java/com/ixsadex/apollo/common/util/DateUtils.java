package com.ixsadex.apollo.common.util;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Parses dates in a list of Joda-Time patterns, tried in order, and formats them for Solr
 * (ISO-8601 in UTC with milliseconds, e.g. 2020-01-31T12:00:00.000Z). Strings without a
 * timezone are read in the default timezone (UTC unless configured); with requireTimezone set,
 * such strings are rejected. Numbers are epoch milliseconds. Instances are immutable and
 * thread-safe.
 */
public class DateUtils {

  /** Formats Solr itself writes and accepts. */
  public static final List<String> SOLR_FORMATS = Collections.unmodifiableList(Arrays.asList(
      "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
      "yyyy-MM-dd'T'HH:mm:ss'Z'",
      "yyyy-MM-dd'T'HH:mm:ss.SSSZZ",
      "yyyy-MM-dd'T'HH:mm:ssZZ"));

  /** Widely used formats: ISO-8601 variants, SQL-like, RFC-1123 and java.util.Date.toString. */
  public static final List<String> COMMON_FORMATS = Collections.unmodifiableList(Arrays.asList(
      "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
      "yyyy-MM-dd'T'HH:mm:ss'Z'",
      "yyyy-MM-dd'T'HH:mm:ss.SSSZZ",
      "yyyy-MM-dd'T'HH:mm:ssZZ",
      "yyyy-MM-dd'T'HH:mm:ss.SSS",
      "yyyy-MM-dd'T'HH:mm:ss",
      "yyyy-MM-dd'T'HH:mmZZ",
      "yyyy-MM-dd'T'HH:mm",
      "yyyy-MM-dd HH:mm:ss.SSSZZ",
      "yyyy-MM-dd HH:mm:ssZZ",
      "yyyy-MM-dd HH:mm:ss.SSS",
      "yyyy-MM-dd HH:mm:ss",
      "yyyy-MM-dd HH:mm",
      "yyyy-MM-dd",
      "EEE, dd MMM yyyy HH:mm:ss Z",
      "EEE, dd MMM yyyy HH:mm:ss zzz",
      "EEE MMM dd HH:mm:ss zzz yyyy",
      "EEE MMM dd HH:mm:ss Z yyyy",
      "dd MMM yyyy HH:mm:ss Z",
      "yyyy/MM/dd HH:mm:ss",
      "yyyy/MM/dd",
      "MM/dd/yyyy HH:mm:ss",
      "MM/dd/yyyy",
      "yyyyMMdd'T'HHmmssZ",
      "yyyyMMdd"));

  private static final DateTimeFormatter SOLR_FORMATTER = ISODateTimeFormat.dateTime().withZoneUTC();
  private static final DateTimeFormatter ZONED_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
  private static final DateTimeFormatter SIMPLE_FORMATTER = DateTimeFormat.forPattern("yyyyMMddHHmmssSSS").withZoneUTC();
  private static final DateTimeFormatter OFFSET_FORMATTER = DateTimeFormat.forPattern("ZZ");

  // A trailing Z, a numeric offset (+01, +0100, +01:00) or a zone name/abbreviation (UTC, GMT,
  // PST, Europe/Paris) counts as a timezone component.
  private static final Pattern TIMEZONE_COMPONENT = Pattern.compile(
      ".*\\d[Zz]"
      + "|.*\\d{2}:\\d{2}(:\\d{2})?([.,]\\d+)?\\s*[+-]\\d{2}(:?\\d{2})?"
      + "|.*\\b(UTC|GMT|[A-Z]{2,5}|[A-Za-z]+/[A-Za-z_]+)"
      + "|.*\\b(UTC|GMT|[A-Z]{2,5})\\s+\\d{4}");

  private static final DateUtils DEFAULT = new DateUtils(false);

  private final boolean requireTimezone;
  private final List<String> formats;
  private final List<DateTimeFormatter> formatters;
  private final DateTimeZone defaultZone;

  public DateUtils(boolean requireTimezone) {
    this(requireTimezone, COMMON_FORMATS, null, null);
  }

  public DateUtils(List<String> formats) {
    this(false, formats, null, null);
  }

  public DateUtils(boolean requireTimezone, String locale, String defaultTimezone) {
    this(requireTimezone, COMMON_FORMATS, locale, defaultTimezone);
  }

  /**
   * @param formats Joda-Time patterns, tried in order; COMMON_FORMATS when null or empty
   * @param locale language tag for month and day names; English when null
   * @param defaultTimezone zone id for strings without a timezone; UTC when null
   */
  public DateUtils(Boolean requireTimezone, List<String> formats, String locale, String defaultTimezone) {
    this.requireTimezone = requireTimezone != null && requireTimezone;
    this.formats = Collections.unmodifiableList(new ArrayList<>(formats == null || formats.isEmpty() ? COMMON_FORMATS : formats));
    Locale loc = locale == null ? Locale.ENGLISH : Locale.forLanguageTag(locale);
    this.defaultZone = defaultTimezone == null ? DateTimeZone.UTC : DateTimeZone.forTimeZone(java.util.TimeZone.getTimeZone(defaultTimezone));
    List<DateTimeFormatter> list = new ArrayList<>(this.formats.size());
    for (String format : this.formats) {
      DateTimeFormatter f = DateTimeFormat.forPattern(format).withLocale(loc);
      String unquoted = format.replaceAll("'[^']*'", "");
      if (unquoted.indexOf('Z') >= 0 || unquoted.indexOf('z') >= 0) {
        // the string names its zone or offset: keep it
        f = f.withOffsetParsed();
      } else if (format.contains("'Z'")) {
        // a quoted 'Z' is a literal UTC marker
        f = f.withZone(DateTimeZone.UTC);
      } else {
        f = f.withZone(defaultZone);
      }
      list.add(f);
    }
    this.formatters = Collections.unmodifiableList(list);
  }

  /** Shared instance with COMMON_FORMATS, no timezone required, UTC default. */
  public static DateUtils getDefault() {
    return DEFAULT;
  }

  public List<String> getFormats() {
    return formats;
  }

  /**
   * Parses a Date, a Joda DateTime, a Number (epoch millis) or the string form of any other
   * object.
   */
  public DateTime parse(Object value) throws ParseException {
    if (value == null) {
      throw new ParseException("Cannot parse a null date", 0);
    }
    if (value instanceof DateTime) {
      return (DateTime) value;
    }
    if (value instanceof Date) {
      return new DateTime(((Date) value).getTime(), DateTimeZone.UTC);
    }
    if (value instanceof Number) {
      return new DateTime(((Number) value).longValue(), DateTimeZone.UTC);
    }
    String s = value.toString().trim();
    if (s.isEmpty()) {
      throw new ParseException("Cannot parse an empty date", 0);
    }
    if (requireTimezone && !hasTimezoneComponent(s)) {
      throw new ParseException("Date '" + s + "' has no timezone", 0);
    }
    for (DateTimeFormatter formatter : formatters) {
      try {
        return formatter.parseDateTime(s);
      } catch (IllegalArgumentException | UnsupportedOperationException e) {
        // try the next format
      }
    }
    throw new ParseException("Could not parse date '" + s + "' with formats " + formats, 0);
  }

  /** Parses the value and returns its Solr form. */
  public CharSequence parseAndSolrFormat(CharSequence value) throws ParseException {
    return solrFormat(parse(value));
  }

  public String getTimeZone(DateTime dateTime) {
    return dateTime.getZone().getID();
  }

  /** The offset of the date's zone at that instant, e.g. "+01:00" or "Z". */
  public String getTimeZoneAsOffset(DateTime dateTime) {
    return OFFSET_FORMATTER.withZone(dateTime.getZone()).print(dateTime);
  }

  /**
   * Adds the parts of a date as string fields prefix.year, .month, .day, .yday, .weekyear, .week,
   * .weekday, .hour, .min, .sec and .ms, in UTC or in the date's own zone.
   *
   * @param replace set the fields instead of adding values to them
   */
  public void splitInto(DateTime dateTime, PipelineDocument doc, String prefix, boolean utc, boolean replace) {
    DateTime dt = utc ? dateTime.withZone(DateTimeZone.UTC) : dateTime;
    put(doc, prefix + ".year", dt.getYear(), replace);
    put(doc, prefix + ".month", dt.getMonthOfYear(), replace);
    put(doc, prefix + ".day", dt.getDayOfMonth(), replace);
    put(doc, prefix + ".yday", dt.getDayOfYear(), replace);
    put(doc, prefix + ".weekyear", dt.getWeekyear(), replace);
    put(doc, prefix + ".week", dt.getWeekOfWeekyear(), replace);
    put(doc, prefix + ".weekday", dt.getDayOfWeek(), replace);
    put(doc, prefix + ".hour", dt.getHourOfDay(), replace);
    put(doc, prefix + ".min", dt.getMinuteOfHour(), replace);
    put(doc, prefix + ".sec", dt.getSecondOfMinute(), replace);
    put(doc, prefix + ".ms", dt.getMillisOfSecond(), replace);
  }

  private static void put(PipelineDocument doc, String field, int value, boolean replace) {
    if (replace) {
      doc.setField(field, String.valueOf(value));
    } else {
      doc.addField(field, String.valueOf(value));
    }
  }

  public static String solrFormat(Date date) {
    return SOLR_FORMATTER.print(date.getTime());
  }

  public static String solrFormat(long epochMillis) {
    return SOLR_FORMATTER.print(epochMillis);
  }

  public static String solrFormat(DateTime dateTime) {
    return SOLR_FORMATTER.print(dateTime);
  }

  /** ISO-8601 in the date's own zone, e.g. 2020-01-31T13:00:00.000+01:00. */
  public static String zonedFormat(DateTime dateTime) {
    return ZONED_FORMATTER.withZone(dateTime.getZone()).print(dateTime);
  }

  /** Compact UTC timestamp with only digits, e.g. 20200131120000000, for names and ids. */
  public static String simpleFormat(long epochMillis) {
    return SIMPLE_FORMATTER.print(epochMillis);
  }

  public static boolean hasTimezoneComponent(String date) {
    return date != null && TIMEZONE_COMPONENT.matcher(date.trim()).matches();
  }

  /**
   * Reads epoch milliseconds from a string, or a date in one of COMMON_FORMATS. Returns
   * Long.MIN_VALUE when it can't be read, or throws IllegalArgumentException if strict.
   */
  public static long toEpoch(String value, boolean strict) {
    if (value != null) {
      String s = value.trim();
      try {
        return Long.parseLong(s);
      } catch (NumberFormatException e) {
        try {
          return (long) Double.parseDouble(s);
        } catch (NumberFormatException e2) {
          try {
            return DEFAULT.parse(s).getMillis();
          } catch (ParseException pe) {
            // fall through
          }
        }
      }
    }
    if (strict) {
      throw new IllegalArgumentException("Not an epoch time or date: " + value);
    }
    return Long.MIN_VALUE;
  }
}
