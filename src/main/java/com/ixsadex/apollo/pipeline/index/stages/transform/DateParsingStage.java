/*
 * Rewrites each configured source field of a document into a canonical date string, parsing every
 * value through the configured DateUtils and adding companion fields for time zone, offset and
 * epoch millis, plus optional split-out local and UTC components. process walks the source fields,
 * removes each field's original values and re-adds one set of derived fields per value that
 * parses, while addHintsForSplitDate attaches type hints for the split component names.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.DateParsingConfig;

import java.text.ParseException;
import java.util.List;

import javax.inject.Inject;

import org.joda.time.DateTime;

@AutoDiscover(type = "date-parsing")
public class DateParsingStage extends SimpleIndexStage<DateParsingConfig> {

  @Inject
  public DateParsingStage(@Assisted StageAssistFactoryParams params) {
    super(params);
  }

  @Override
  public PipelineDocument process(PipelineDocument message, Context context) throws Exception {
    DateUtils dateUtils = getConfiguration().getDateUtils();
    for (String field : getConfiguration().getSourceFields()) {
      List<Object> values = message.getFieldValues(field);
      // A field with no values is left untouched; only fields that have at least one value are
      // removed and rebuilt below.
      if (values.isEmpty())
        continue;

      // The originals are cleared before parsing, so null values and, with ignoreInvalid set,
      // unparseable values are dropped from the field rather than kept.
      message.removeFields(field);
      for (Object o : values) {
        if (o == null)
          continue;

        DateTime dt = null;
        try {
          dt = dateUtils.parse(o);
        } catch (ParseException pe) {
          if (getConfiguration().isIgnoreInvalid())
            continue;

          // if there is an issue with this doc, raise the error and halt the pipeline
          throw pe;
        }

        String solrDate = DateUtils.solrFormat(dt);
        String timeZone = dateUtils.getTimeZone(dt);
        String offset = dateUtils.getTimeZoneAsOffset(dt);

        // add canonical date format
        message.addField(field, solrDate);
        message.addHint(field, "type_date");

        // metadata about the date, such as time zone, offset, and epoch value
        message.addField(field+"."+"tz", timeZone);
        message.addHint(field+"."+"tz", "type_string");

        message.addField(field+"."+"tz_offset", offset);
        message.addHint(field+"."+"tz_offset", "type_string");

        // For a source field named created this adds created, created.tz, created.tz_offset and
        // created.epoch, each getting one entry per parsed value.
        message.addField(field+"."+"epoch", dt.getMillis());
        message.addHint(field+"."+"epoch", "type_string");

        // store date values using UTC and local time
        if (getConfiguration().isSplitLocal()) {
          // Split components go under a prefixed name, so created becomes local.created or
          // utc.created, with hints such as utc.created.year added by addHintsForSplitDate.
          dateUtils.splitInto(dt, message, "local."+field, false, false);
          addHintsForSplitDate(message, "local."+field);
        }

        if (getConfiguration().isSplitUTC()) {
          dateUtils.splitInto(dt, message, "utc."+field, true, false);
          addHintsForSplitDate(message, "utc."+field);
        }
      }
    }
    return message;
  }

  private static final void addHintsForSplitDate(PipelineDocument d, String field) {
    d.addHint(field+"."+"year", "type_string");
    d.addHint(field+"."+"month", "type_string");
    d.addHint(field+"."+"day", "type_string");
    d.addHint(field+"."+"yday", "type_string");
    d.addHint(field+"."+"weekyear", "type_string");
    d.addHint(field+"."+"week", "type_string");
    d.addHint(field+"."+"weekday", "type_string");
    d.addHint(field+"."+"hour", "type_string");
    d.addHint(field+"."+"min", "type_string");
    d.addHint(field+"."+"sec", "type_string");
    d.addHint(field+"."+"ms", "type_string");
  }
}
