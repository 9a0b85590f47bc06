package com.ixsadex.apollo.pipeline.index.stages.parse;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageOutput;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.config.parse.ParsingConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for stages that turn one field of a document into bytes and hand them to parse(). SC must
 * be both a StageConfig and a ParsingConfig, so getConfiguration() supplies the source field and
 * the transport encoding.
 */
public abstract class AbstractParsingStage<SC extends StageConfig & ParsingConfig> extends IndexStage<SC> implements
                ParsingStage<SC> {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractParsingStage.class);

  public static final String PARENT_ID_FIELD = "parentId_s";

  /**
   * @param params {@link StageAssistFactoryParams}
   */
  protected AbstractParsingStage(StageAssistFactoryParams params) {
    super(params);
  }

  /**
   * Get the source as a byte array. The given source object is decoded based on the
   * {@link ParsingConfig#getSourceTransportEncoding()}.
   * 
   * @param sourceObject the source object.
   * @param stageConfig the stage configuration for this parsing stage
   * @return the source as bytes (decoded)
   */
  public static byte[] getSourceBytes(Object sourceObject, ParsingConfig stageConfig) {
    // A null source gives an empty array rather than an exception, so callers always get a
    // non-null result.
    if (sourceObject == null) {
      return new byte[0];
    }

    byte[] sourceBytes;

    // Only byte[] and String are accepted. Any other type fails with a RuntimeException naming its
    // class.
    if (sourceObject instanceof byte[]) {
      switch (stageConfig.getSourceTransportEncoding()) {
        case BINARY:
          sourceBytes = (byte[]) sourceObject;
          break;
        case BASE64:
          // The bytes are read as base64 text, so the 4 bytes "aGk=" become the 2 bytes "hi".
          sourceBytes = Base64.decodeBase64((byte[]) sourceObject);
          break;
        default:
          throw new IllegalStateException(
                          "Did not find a case for the given TransportEncoding: " + stageConfig.getSourceTransportEncoding());
      }

    } else if (sourceObject instanceof String) {
      switch (stageConfig.getSourceTransportEncoding()) {
        case BINARY:
          /*
           * Data in this case is expected to be just UTF-8 bytes and not some sort of raw binary...
           */
          sourceBytes = ((String) sourceObject).getBytes(StandardCharsets.UTF_8);
          break;
        case BASE64:
          sourceBytes = Base64.decodeBase64((String) sourceObject);
          break;
        default:
          throw new IllegalStateException(
                          "Did not find a case for the given TransportEncoding: " + stageConfig.getSourceTransportEncoding());
      }

    } else {
      throw new RuntimeException(
                      "The source field should contain a String or byte[], but found " + sourceObject.getClass().getSimpleName());
    }
    return sourceBytes;
  }

  @Override
  public void process(PipelineDocument document, Context context, StageOutput<PipelineDocument> output)
                  throws Exception {
    // Only the first value of a multi-valued source field is parsed.
    Object sourceObject = document.getFirstFieldValue(getConfiguration().getSourceField());

    // Nothing is sent to output here, so a document without a source value goes no further than
    // this stage.
    if (sourceObject == null) {
      // A document was received but it didn't have the designated sourceField with a value. We have no input, so skip this doc
      LOG.warn("Source field '" + getConfiguration().getSourceField() + "' had a null value, skipping parsing");
      return;
    }

    byte[] sourceBytes;

    // decode the source value according to the configured transport encoding
    sourceBytes = getSourceBytes(sourceObject, getConfiguration());

    ByteArrayInputStream bais = new ByteArrayInputStream(sourceBytes);

    try {
      // A null document id becomes an absent Optional, and the parser then picks its own parent
      // id.
      parse(bais, Optional.fromNullable(document.getId()), document.getMetadata(), Optional.of(document), context, getConfiguration(),
                      output, context.getStageCallback());
    } catch (IOException e) {
      Throwables.propagate(e);
    }
  }

  /**
   * Copies fields from the parsed-from document onto a derived one. With inheritance off, only
   * reserved fields are copied. The source field and "id" are always left out, compared
   * case-insensitively, so the child keeps its own id and not the raw payload.
   */
  public static void addInheritedFields(ParsingConfig configuration, PipelineDocument input, PipelineDocument output) {
    Set<String> fieldNames;
    if (configuration.isInheritFields()) {
      fieldNames = input.getAllFieldNames();
    } else {
      fieldNames = input.getReservedFieldNames();
    }
    String sourceName = configuration.getSourceField();
    for (String fieldName : fieldNames) {
      // remove old source field name, inherit the rest if configured to inherit
      if (!fieldName.equalsIgnoreCase(sourceName) && !fieldName.equalsIgnoreCase("id")) {
        for (PipelineField field : input.getFields(fieldName)) {
          output.addField(field);
          Set<String> hints = input.getHints(fieldName);
          if (hints != null && !hints.isEmpty()) {
            output.addHints(fieldName, hints);
          }
        }
      }
    }
    // Links the child back to its parent as parentId_s, hinted as a string. This is only done when
    // the parent has an id.
    String parentId = input.getId();
    if (parentId != null) {
      output.setField(AbstractParsingStage.PARENT_ID_FIELD, parentId);
      output.addHint(AbstractParsingStage.PARENT_ID_FIELD, "type_string");
    }
  }

}
