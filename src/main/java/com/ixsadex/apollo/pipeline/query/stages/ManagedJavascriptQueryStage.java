/*
 * Runs a query stage whose logic is a managed JavaScript script. init fetches the script text by
 * its configured reference, as a JS query file resource. It then builds one
 * JavascriptQueryStageContext from the script together with the injected Solr client factory,
 * client component and search logger, the stage id and the share-state option. process hands every
 * message and context to that object, so init must run before the first process call.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.component.solr.SearchLogger;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.ManagedJavascriptQueryConfig;
import com.ixsadex.apollo.pipeline.util.ManagedJavascriptSupplier;

import javax.inject.Inject;

@AutoDiscover(type = "managed-js-query")
public class ManagedJavascriptQueryStage extends QueryStage<ManagedJavascriptQueryConfig> {
   private final SolrClientFactory solrClientFactory;
   private final ClientComponent clientComponent;
   private final ManagedJavascriptSupplier javascriptSupplier;
   /**
    * Not final because it is built in init, not in the constructor; it stays null until init runs.
    */
   private JavascriptQueryStageContext jsContext;

   private final SearchLogger searchLogger;

   @Inject
   public ManagedJavascriptQueryStage(@Assisted StageAssistFactoryParams params,
                                      SolrClientFactory solrClientFactory,
                                      ClientComponent clientComponent,
                                      ManagedJavascriptSupplier javascriptSupplier,
                                      SearchLogger searchLogger) {
      super(params);
      this.solrClientFactory = solrClientFactory;
      this.clientComponent = clientComponent;
      this.javascriptSupplier = javascriptSupplier;
      this.searchLogger = searchLogger;
   }

   @Override
   public void init() {
      // Superclass setup runs before the script is loaded and the context is built.
      super.init();
      String scriptRef = getConfiguration().getScriptRef();
      String theScript = javascriptSupplier.getJavascript(scriptRef, BlobResourceType.JS_QUERY_FILE.getName());

      jsContext = new JavascriptQueryStageContext(solrClientFactory, clientComponent,
            searchLogger, getConfiguration().getId(), theScript, getConfiguration().getShareState());
   }

   @Override
   public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
      return jsContext.process(message, context);
   }
}
