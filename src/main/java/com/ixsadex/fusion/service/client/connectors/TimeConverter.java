/*
 * Converts between protobuf Timestamps, epoch milliseconds, java.util.Date and formatted strings.
 * Every path through milliseconds drops sub-millisecond precision, and formatting and parsing read
 * local date-time in the JVM default time zone.
 */
package com.ixsadex.fusion.service.client.connectors;

import com.google.protobuf.Timestamp;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class TimeConverter {

  /**
   * The quoted 'Z' is literal text, not a zone offset, so it is written and expected without any
   * zone shift.
   */
  public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

  public static Timestamp toTimestamp(java.util.Date date) {
    return toTimestamp(date.getTime());
  }

  public static Timestamp toTimestamp(long timeInMillis) {
    // Instant keeps nanos non-negative: -1 ms becomes seconds -1 and nanos 999000000, the form
    // Timestamp expects.
    final Instant instant = Instant.ofEpochMilli(timeInMillis);
    return Timestamp.newBuilder()
        .setSeconds(instant.getEpochSecond())
        .setNanos(instant.getNano())
        .build();
  }

  public static long getEpochMillis(Timestamp timestamp) {
    return Instant.ofEpochSecond(timestamp.getSeconds(), timestamp.getNanos()).toEpochMilli();
  }

  public static Timestamp currenTimestamp() {
    return toTimestamp(Instant.now().toEpochMilli());
  }

  public static java.util.Date convert(Timestamp grpcTimeStamp) {
    // Nanos are truncated to whole milliseconds; for example seconds 1 and nanos 1500000 give 1001
    // ms.
    return new Date(grpcTimeStamp.getSeconds() * 1000 + (grpcTimeStamp.getNanos() / 1000000));
  }

  public static String toString(Timestamp grpcTimeStamp) {
    final Date date = convert(grpcTimeStamp);
    return convert(date, DEFAULT_DATE_FORMAT);
  }

  public static String toString(Timestamp grpcTimeStamp, String dateFormat) {
    final Date date = convert(grpcTimeStamp);
    return convert(date, dateFormat != null ? dateFormat : DEFAULT_DATE_FORMAT);
  }

  public static String nowToString() {
    return convert(new Date(), DEFAULT_DATE_FORMAT);
  }

  public static String convert(Date date, String dateFormat) {
    // The instant is shown in the system default zone, so the same Date gives different text on
    // hosts in different zones.
    final LocalDateTime localDateTime = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    return localDateTime.format(DateTimeFormatter.ofPattern(
        dateFormat != null ? dateFormat : DEFAULT_DATE_FORMAT));
  }

  /**
   * Only the default pattern is accepted; a mismatch throws DateTimeParseException, not the
   * declared ParseException.
   */
  public static Date convert(String dateAsString) throws ParseException {
    final DateTimeFormatter format = DateTimeFormatter.ofPattern(DEFAULT_DATE_FORMAT);
    final LocalDateTime localDateTime
        = LocalDateTime.parse(dateAsString, format);
    return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());

  }

  public static Date convert(Long time) throws ParseException {
    // A null time fails with a NullPointerException when it is unboxed.
    return Date.from(Instant.ofEpochMilli(time));
  }


}
