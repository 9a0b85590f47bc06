/*
 * Base for query stages whose work runs either on a shared thread pool or on the calling thread,
 * chosen by the stage configuration's async flag. The constructor picks the executor once. process
 * then passes the message to the matching AsyncStage helper and returns the same message object.
 */
package com.ixsadex.apollo.pipeline.query;

import com.google.common.util.concurrent.MoreExecutors;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.async.AbstractAsyncStageConfig;
import com.ixsadex.apollo.pipeline.async.AsyncStage;
import com.ixsadex.apollo.pipeline.async.AsyncStageConfig;

import java.util.concurrent.ExecutorService;

public abstract class AbstractAsyncQueryStage<C extends AbstractAsyncStageConfig, R extends Object>
    extends QueryStage<C>
    implements AsyncStage<R, QueryRequestAndResponse> {

  /**
   * When async is on, this is a named pool obtained from ExecutorComponent. Otherwise it is a
   * direct executor that runs tasks inline on the caller's thread.
   */
  private final ExecutorService executorService;

  protected AbstractAsyncQueryStage(StageAssistFactoryParams params, ExecutorComponent executorComponent) {
    super(params);
    if (getConfiguration().isAsyncEnabled()) {
      // A pool size of 0 selects a cached (unbounded) thread pool
      int threadPoolSize = Math.max(0, params.getConfigurationComponent().getInt("com.ixsadex.apollo.pipeline.query.async.threadPoolSize", 1000));
      // Math.max clamps negative configured sizes to 0, so they also select the cached pool.
      // Without configuration the size defaults to 1000 threads.
      if (threadPoolSize == 0) {
        executorService = executorComponent.getOrCreateCachedThreadPool("system-async-query-pipelines");
      } else {
        executorService = executorComponent.getOrCreateFixedThreadPool(threadPoolSize, "system-async-query-pipelines");
      }
    } else {
      executorService = MoreExecutors.newDirectExecutorService();
    }
  }

  @Override
  public final QueryRequestAndResponse process(QueryRequestAndResponse message, Context pipelineContext) throws Exception {
    if (getConfiguration().isAsyncEnabled()) {
      AsyncStageConfig asyncConfig = getConfiguration().getAsyncConfig();
      // The async id from the stage's async config is handed over together with the chosen pool.
      AsyncStage.runInExecutor(this, message, pipelineContext,
                               asyncConfig.getAsyncId(),
                               executorService);
    } else {
      AsyncStage.runInForeground(this, message, pipelineContext);
    }

    return message;
  }
}
