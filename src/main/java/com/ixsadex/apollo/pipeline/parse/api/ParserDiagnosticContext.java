/*
 * Collects parser diagnostics under one random id. setParserStageConfig names the stage being
 * checked, and each add builds a ParserDiagnostic from a ParserDiagnosticType, passes it to the
 * consumer and logs its message at debug level.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import java.util.UUID;
import java.util.function.Consumer;

public class ParserDiagnosticContext {

  private final Consumer<ParserDiagnostic> diagnosticConsumer;
  private final String diagnosticId;
  /**
   * Must be set before any add, since add reads its id and type.
   */
  private ParserStageConfig currentParserConfig;

  public ParserDiagnosticContext(Consumer<ParserDiagnostic> consumer) {
    diagnosticId = UUID.randomUUID().toString();
    this.diagnosticConsumer = consumer;
  }

  public String getDiagnosticId() {
    return diagnosticId;
  }

  public void setParserStageConfig(ParserStageConfig parserStageConfig) {
    currentParserConfig = parserStageConfig;
  }

  public void add(ParserDiagnosticType type) {
    add(type.getFilterType().getType(), type.isExpectedResult(), type.getMessageFormat(), type.getHashCode());
  }

  public void add(ParserDiagnosticType type, String... msgArgs) {
    // Arguments fill the format, e.g. NO_MEDIA_TYPE_FOUND_TYPE with text/plain gives "No
    // media-types match text/plain", and too few arguments make String.format throw.
    add(type.getFilterType().getType(), type.isExpectedResult(), String.format(type.getMessageFormat(), (Object[]) msgArgs), type.getHashCode());
  }

  private void add(String filter, boolean result, String cause, int code) {
    final ParserDiagnostic parserDiagnostic = new ParserDiagnostic(diagnosticId,
        currentParserConfig.getId(), currentParserConfig.getType(), filter, result, cause, code);

    this.diagnosticConsumer.accept(parserDiagnostic);
    ParsingComponent.LOG.debug(cause);
  }
}
