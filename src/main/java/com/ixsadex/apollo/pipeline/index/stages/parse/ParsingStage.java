package com.ixsadex.apollo.pipeline.index.stages.parse;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageOutput;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Structure for parsing, where a {@link ParsingConfig} produces multiple {@link PipelineDocument}s based on parsing a source field and
 * processing the parsed values as necessary.
 * 
 *
 * @param <SC> a configuration that is {@link ParsingConfig} compliant
 */
public interface ParsingStage<SC extends StageConfig> {

  /**
   * Parse a source field for a document and using the given configuration, produce multiple {@link PipelineDocument}s.
   * 
   * @param entityStream bytes to parse
   * @param entityId ID (may be absent)
   * @param entityMetadata metadata available for this document
   * @param originalDocument optional {@link PipelineDocument}
   * @param context {@link Context} of the pipeline
   * @param stageConfig configuration for this parser
   * @param collector {@link StageOutput} for collecting the parsed {@link PipelineDocument}s
   * @param callback optional callback for async handling and signalling documents are done processing.
   * @throws IOException if the input can't be read or parsed
   */
  public void parse(InputStream entityStream, Optional<String> entityId, Map<String, String> entityMetadata,
                  Optional<PipelineDocument> originalDocument, Context context, SC stageConfig,
                  StageOutput<PipelineDocument> collector, StageCallback<PipelineDocument> callback) throws IOException;

}
