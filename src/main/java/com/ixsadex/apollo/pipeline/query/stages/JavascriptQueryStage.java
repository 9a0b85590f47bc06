/*
 * Query stage that runs a configured script against each message through a
 * JavascriptQueryStageContext. init builds that context once from the configured id, script and
 * shareState, and process hands every message to it. Managed mode skips both steps: init then
 * leaves the context null, and process only counts the bypass.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.component.solr.SearchLogger;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.JavascriptQueryConfig;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the Javascript query stage.
 */
@AutoDiscover(type = "javascript-query")
public class JavascriptQueryStage extends QueryStage<JavascriptQueryConfig> {
  private static final Logger LOG = LoggerFactory.getLogger(JavascriptQueryStage.class);
  private final SolrClientFactory solrClientFactory;
  private final ClientComponent clientComponent;
  /**
   * Remains null when managed mode was on during init. process only reads it when managed mode is
   * off, so the mode must not switch from on to off between init and process.
   */
  private JavascriptQueryStageContext jsContext;
  private SearchLogger searchLogger;

  @Inject
  public JavascriptQueryStage(
          final @Assisted StageAssistFactoryParams params,
          SolrClientFactory solrClientFactory,
          ClientComponent clientComponent,
          SearchLogger searchLogger) {
    super(params);
    this.solrClientFactory = solrClientFactory;
    this.clientComponent = clientComponent;
    this.searchLogger = searchLogger;
  }

  @Override
  public void init() {
    if (managedModeEnabled()) {
      LOG.debug("managed mode is enabled so skipping init for javascript stage");
      return;
    }
    jsContext = new JavascriptQueryStageContext(solrClientFactory, clientComponent, searchLogger,
            getConfiguration().getId(),
            getConfiguration().getScript(),
            getConfiguration().getShareState());
  }

  @Override
  public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
    if (managedModeEnabled()) {
      getMetricRegistry().meter("managed-mode-bypass").mark();
      return message;
    }
    // The script may return a replacement message, which is then passed on instead of the incoming
    // one.
    return jsContext.process(message, context);
  }
}
