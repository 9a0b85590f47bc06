package com.ixsadex.apollo.pipeline.index.stages.parse.tika;

/**
 * The HTML mapping of the Tika parsing stage: the parser's, which keeps link targets.
 */
public class ExtendedHtmlMapper extends com.ixsadex.apollo.pipeline.parse.impl.tika.ExtendedHtmlMapper {
  public static final ExtendedHtmlMapper INSTANCE = new ExtendedHtmlMapper();

  protected ExtendedHtmlMapper() {
  }
}
