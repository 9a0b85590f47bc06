/*
 * Runs a configured script against each document through a `JavascriptStageContext`. The context
 * is built from the Solr client factory, the client component, the JSON mapper, the stage id and
 * the script text. `init` creates that context once per stage instance, and `process` delegates
 * each document to it. In managed mode `init` skips creating the context, and `process` meters a
 * bypass and passes the document on unchanged.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageOutput;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.JavascriptConfig;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "javascript-index")
public class JavascriptStage extends IndexStage<JavascriptConfig> {

    private final static Logger logger = LoggerFactory.getLogger(JavascriptStage.class);

    private final SolrClientFactory solrClientFactory;
    private final ClientComponent clientComponent;
    private final ObjectMapper objectMapper;

    /**
     * Assigned only in `init`, and left null when `init` runs in managed mode. `process` reaches
     * it only when managed mode is off.
     */
    private JavascriptStageContext jsContext;

    @Inject
    public JavascriptStage(@Assisted StageAssistFactoryParams params,
                           SolrClientFactory solrClientFactory,
                           ClientComponent clientComponent,
                           ObjectMapper objectMapper) {
        super(params);
        this.solrClientFactory = solrClientFactory;
        this.clientComponent = clientComponent;
        this.objectMapper = objectMapper;
    }


    @Override
    public void init() {
        if (managedModeEnabled()) {
            logger.debug("managed mode is ensabled so skipping init for javascript stage");
            return;
        }

        // Built once at init, so the script is set up per stage instance rather than per document.
        this.jsContext = new JavascriptStageContext(solrClientFactory, clientComponent,
                objectMapper, getConfiguration().getId(), getConfiguration().getScript());
    }

    @Override
    public void process(PipelineDocument message, Context context, StageOutput<PipelineDocument> output) throws Exception {
        if (managedModeEnabled()) {
            getMetricRegistry().meter("managed-mode-bypass").mark();
            output.send(message, context);
            return;
        }

        // The script context decides what gets sent to output; this method sends nothing itself.
        jsContext.process(message, context, output);
    }
}
