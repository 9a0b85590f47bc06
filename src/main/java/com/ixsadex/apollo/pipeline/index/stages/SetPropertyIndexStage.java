package com.ixsadex.apollo.pipeline.index.stages;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.SetPropertyIndexStageConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a index pipeline stage that writes strings to a field or the context based on
 * value of data. Let me say that again.... This stage writes data based on the value of
 * some other source. Note that these tests are all optional, so you can always just use
 * this stage to copy an existing field just by not using one of the qualifier types.
 *
 */
@AutoDiscover(type = "index-set-property")
public class SetPropertyIndexStage extends SimpleIndexStage<SetPropertyIndexStageConfig> {
  private static transient Logger log = LoggerFactory.getLogger( SetPropertyIndexStage.class );

  @Inject
  public SetPropertyIndexStage(@Assisted StageAssistFactoryParams params) {
    super(params);
  }

  /**
   * Source names come from the rendered template. The ifEquals and regex tests are ORed. When
   * neither is configured, a match means every source field is present. On a non-match, a
   * non-empty false output value is written instead. The document is changed in place, and the
   * same instance is returned.
   */
  @Override
  public PipelineDocument process(PipelineDocument document, Context context) throws Exception {
    PipelineDocument result = document;
    boolean useFalseOutputValue = false;
    boolean matches = false;

    List<String> source = renderTemplate(getConfiguration().getSource(), document, context);

    // A null or empty source list skips the stage entirely, even when a false output value is
    // configured.
    if (source != null && !source.isEmpty()) {
      StringBuilder whatMatched = new StringBuilder();
      String ifEquals = getConfiguration().getIfEquals();
      if (ifEquals != null && matchIfEquals(ifEquals, document, context, source)) {
        whatMatched.append("ifEquals ");
        matches = true;
      }
      String regex = getConfiguration().getRegularExpression();
      if (regex != null && matchRegularExpression(regex, document, context, source)) {
        whatMatched.append("regularExpression ");
        matches = true;
      }
      // This test checks document fields only, not context properties.
      if (ifEquals == null && regex == null) {
        if(fieldsPresent(source, document)) {
          whatMatched.append("source ");
          matches = true;
        }
      }

      if (matches) {
        // Records which tests passed, e.g. "ifEquals regularExpression" when both did. The trim
        // drops the trailing space.
        context.set(getConfiguration().getWhatMatchedKey(), String.valueOf(whatMatched).trim());
      } else {
        String falseOutputValue = getConfiguration().getFalseOutputValue();
        // An empty false output value counts as unset, so a non-match then writes nothing.
        if (null != falseOutputValue && !"".equals(falseOutputValue)) {
          useFalseOutputValue = true;
        }
      }

      if (matches || useFalseOutputValue) {
        String output = getConfiguration().getOutputType();
        String key = renderTemplate(getConfiguration().getOutputKey(), document, context);
        String value = renderTemplate((useFalseOutputValue ? getConfiguration().getFalseOutputValue() : getConfiguration().getOutputValue()), document, context);
        // Output types other than context and document only log a warning. Nothing is written for
        // them.
        switch (output) {
          case "context":
            context.set(key, value);
            break;
          case "document":
            document.addField(key, value);
            break;
          default:
            log.warn("Invalid output type: "+ getConfiguration().getOutputType()+". Please report this bug to Ixsadex");
            break;
        }
      }

    }
    return result;
  }

  /**
   * Returns false at the first source name that has no field or has any null-valued field.
   */
  private boolean fieldsPresent(List<String> sourceFields, PipelineDocument message) {
    int i = 0;
    for (String field: sourceFields) {
      PipelineField firstField = message.getFirstField(field);
      if (firstField == null) {
        return false;
      } else {
        List<PipelineField> fields = message.getFields(field);
        for (PipelineField pipeField : fields) {
          // Need to check if this field is null
          if (pipeField.getValue() == null) {
            return false;
          }
        }
        i++;
      }
    }
    return i == sourceFields.size();
  }

  /**
   * The pattern is compiled on every call. It uses find(), so a match anywhere inside a value
   * counts. A hit in either the fields or the context for any source name is enough.
   */
  private boolean matchRegularExpression(String regex, PipelineDocument message, Context context, List<String> source) {
    Pattern reg = Pattern.compile(regex);
    for (String field : source) {
      if (fieldMatches(reg, message.getFields(field)) ||
          contextMatches(reg, context.getProperty(field))) {
        return true;
      }
    }
    return false;
  }

  private boolean contextMatches(Pattern reg, Object property) {
    return property != null && reg.matcher(property.toString()).find();
  }

  private boolean fieldMatches(Pattern reg, List<PipelineField> fields) {
    for (PipelineField field: fields) {
      if (field.getValue() != null && reg.matcher(field.getValue().toString()).find()) {
        return true;
      }
    }
    return false;
  }

  private boolean matchIfEquals(String ifEquals, PipelineDocument message, Context context, List<String> source) {

    String target = renderTemplate(ifEquals, message, context);

    if (target != null) {
      // The null and not null keywords are matched case-insensitively. They take precedence over
      // quoting and field lookup.
      boolean checkNull = "null".equalsIgnoreCase(target);
      boolean checkNotNull = "not null".equalsIgnoreCase(target);
      // The opening and closing quotes need not be the same character, e.g. 'abc" also counts as
      // quoted.
      boolean quoted = target.length() > 1 && (target.startsWith("'") || target.startsWith("\""))
          && (target.endsWith("'") || target.endsWith("\"") );
      if (checkNull) {
        // just look to see if the requested name is in the fields or the context
        for (String s : source) {
          // The null check is true only when no source name has a non-empty field list or a
          // context property.
          if (((message.getFields(s) != null) && !message.getFields(s).isEmpty()) ||
              (context.getProperty(s) != null)){
            return false;
          }
        }
        // not found so return true
        return true;
      } else if (checkNotNull) {
        // just look to see if the requested name is in the fields or the context
        boolean seen = false;
        for (String s : source) {
          // Here a non-null field list counts as seen even when it is empty.
          if ((message.getFields(s) != null) || (context.getProperty(s) != null)) {
            seen = true;
            break;
          }
        }
        return seen;
      } else if (quoted) {
        // just remove the single/double quotes on either end and compare the inside.
        return compareTarget(target.substring(1, target.length() - 1), source, message, context);
      } else {
        // treat the target as a field or context name and compare against its values
        List<String> targetVal = getTargetValue(target, message, context);
        if (targetVal != null && !targetVal.isEmpty()) {
          for (String tv : targetVal) {
            if (compareTarget(tv, source, message, context)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Uses exact, case-sensitive string equality. Each source's field values are checked before its
   * context property.
   */
  private boolean compareTarget(String tv, List<String> source, PipelineDocument message, Context context) {
    for (String s : source) {
      List<PipelineField> fields = message.getFields(s);
      if (fields != null) {
        for (PipelineField field : fields) {
          if (field.getValue() != null && tv.equals(field.getValue().toString())) {
            return true;
          }
        }
      }
      Object prop = context.getProperty(s);
      if (prop != null && tv.equals(prop.toString())) {
        return true;
      }
    }
    return false;
  }


  /**
   * Never returns null. Null-valued fields are skipped and the other values are turned into
   * strings with toString.
   */
  private List<String> getTargetValue(String target, PipelineDocument message, Context ctx) {
    List<String> result = Collections.emptyList();
    if (target != null) {
      List<PipelineField> fields = message.getFields(target);
      if (fields != null) {
        result = new ArrayList<>();
        for (PipelineField field: fields) {
          if (field.getValue() != null) {
            result.add(field.getValue().toString());
          }
        }
      }
      // fall back to the context only when no field values were found
      if (result.isEmpty()) {
        Object property = ctx.getProperty(target);
        if (property != null) {
          result = Collections.singletonList(property.toString());
        }
      }
    }
    return (result);
  }


}
