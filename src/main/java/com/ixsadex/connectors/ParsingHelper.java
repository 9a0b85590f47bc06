/*
 * Static helpers that build a parser context and copy a fixed set of parser metadata keys from it
 * onto a pipeline document. Each field is named with a "parser" prefix and a suffix code taken
 * from PRIMARY_PARSER_FIELDS.
 */
package com.ixsadex.connectors;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.connectors.pipeline.DocumentHelper;

import java.util.Map;

public class ParsingHelper {
  public static ParserContext newContext(String absoluteResourceName, String mediaType, String rawDocumentId, String collectionId, String pipelineId, String parserId) {
    ParserContext ctx = new DefaultParserContext();

    ctx.setInitialResourceName(absoluteResourceName);
    ctx.setInitialContentType(resolveMediaType(mediaType));
    ctx.setRawDocId(rawDocumentId);
    ctx.setCollectionId(collectionId);
    ctx.setIndexingPipelineId(pipelineId);
    ctx.setParserId(parserId);

    return ctx;
  }

  /**
   * Delegates to PipelineDocument.metadataKey with "parser" as the first part, so every parser
   * field shares that prefix.
   */
  public static String createParserFieldName(String name, String... suffix) {
    return PipelineDocument.metadataKey("parser", name, suffix);
  }

  /**
   * Only keys listed here are copied by assignParserMetadataFields; each value is the suffix
   * passed to createParserFieldName.
   */
  public static final Map<String, String> PRIMARY_PARSER_FIELDS = new ImmutableMap.Builder<String, String>()
      .put("content_type", "s")
      .put("charset", "s")
      .put("id", "s")
      .put("record_number", "l")
      .put("line_number", "l")
      .put("diagnostic_id", "s")
      .put("parsing_depth", "i")
      .put("resource_name", "s")
      .put("absolute_resource_name", "s")
      .put("unknown", "s")
      .put("type", "s")
      .put("last_modified", "dt")
      .put("owner", "s")
      .put("group", "s")
      .put("permissions", "s")
      .put(ParserContext.ERROR_CLASS, "s")
      .put(ParserContext.ERROR_MESSAGE, "s")
      .put("not_parseable_cause", "s")
      .put("container_resource_name", "s")
      .build();

  public static void assignParserMetadataFields(PipelineDocument doc, ParserContext pc) {
    // Keys missing from PRIMARY_PARSER_FIELDS, and keys with null or empty value lists, are
    // skipped; for the rest only the first value is written, with the "name_finalized" hint. For
    // example, "line_number" with values [7, 9] sets the field
    // createParserFieldName("line_number", "l") to 7.
    pc.forEachNonInternal((k, vs) -> {
      String suffix = PRIMARY_PARSER_FIELDS.get(k);
      if (suffix == null || vs == null || vs.isEmpty()) {
        return;
      }

      DocumentHelper.setFieldWithHints(doc, createParserFieldName(k, suffix), vs.get(0), "name_finalized");
    });
  }

  /**
   * A null or empty media type becomes "application/octet-stream"; any other value, even a blank
   * one, passes through unchanged.
   */
  private static String resolveMediaType(String mediaType) {
    String mt = null;
    if (mediaType != null && !mediaType.isEmpty())
      mt = mediaType;

    if(mt == null)
      mt = "application/octet-stream"; //default constant

    return mt;
  }
}
