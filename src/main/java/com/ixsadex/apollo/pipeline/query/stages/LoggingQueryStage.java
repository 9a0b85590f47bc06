/*
 * Logs each query message as JSON through the injected Jackson mapper, adds the pipeline context
 * when the detailed option is on, then passes the message on unchanged.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.LoggingQueryStageConfig;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "query-logging")
public class LoggingQueryStage extends QueryStage<LoggingQueryStageConfig> {
   private final static Logger LOG = LoggerFactory.getLogger(LoggingQueryStage.class);

   private final ObjectMapper mapper;

   @Inject
   public LoggingQueryStage(@Assisted StageAssistFactoryParams params, ObjectMapper mapper) {
      super(params);
      this.mapper = mapper;
   }

   @Override
   public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
      // Counts every message passing through, whichever logging branch runs.
      getMetricRegistry().meter("info").mark();

      if (getConfiguration().getDetailed()) {
         // Serialization happens before logging, so a value the mapper cannot write makes process
         // throw instead of logging.
         LOG.info("message: {}, context: {}", mapper.writeValueAsString(message), mapper.writeValueAsString(context));
      } else {
         LOG.info("message: {}", mapper.writeValueAsString(message));
      }

      return message;
   }
}
