package com.ixsadex.apollo.common.util;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Parses date strings and formats them the way Solr expects (ISO-8601 in UTC, e.g.
 * 2020-01-02T03:04:05Z). Minimal form: only the members the spark part uses.
 */
public class DateUtils {

  private final boolean requireTimezone;

  public DateUtils(boolean requireTimezone) {
    this.requireTimezone = requireTimezone;
  }

  /**
   * Accepts ISO-8601 instants and offsets, and, unless a timezone is required, local date-times
   * and dates, which are taken as UTC.
   */
  public CharSequence parseAndSolrFormat(CharSequence value) throws ParseException {
    String s = value.toString().trim();
    try {
      return DateTimeFormatter.ISO_INSTANT.format(Instant.parse(s));
    } catch (DateTimeParseException ignore) {
      // try the next form
    }
    try {
      return DateTimeFormatter.ISO_INSTANT.format(OffsetDateTime.parse(s).toInstant());
    } catch (DateTimeParseException ignore) {
      // try the next form
    }
    if (!requireTimezone) {
      try {
        return DateTimeFormatter.ISO_INSTANT.format(LocalDateTime.parse(s.replace(' ', 'T')).toInstant(ZoneOffset.UTC));
      } catch (DateTimeParseException ignore) {
        // try the next form
      }
      try {
        return DateTimeFormatter.ISO_INSTANT.format(LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant());
      } catch (DateTimeParseException ignore) {
        // no form matched
      }
    }
    throw new ParseException("Unparseable date: " + s, 0);
  }
}
