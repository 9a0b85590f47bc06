package com.ixsadex.fusion.connector.plugin.api.fetcher;

import com.ixsadex.fusion.connector.plugin.api.component.Component;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PostFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PreFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;

/**
 * Each lifecycle stage has its own context type. Every default only returns the context's new
 * result, so implementors override just the stages they need.
 */
public interface Fetcher<
    StartContextT extends FetcherContext.StartContext,
    PreFetchContextT extends FetcherContext.PreFetchContext,
    FetchContextT extends FetcherContext.FetchContext,
    PostContextT extends FetcherContext.PostFetchContext,
    StopContextT extends FetcherContext.StopContext>
    extends Component {

  /**
   * Start stage of the fetch lifecycle.
   *
   * @param context Fetch start context with properties for this plugin
   * @return StartResult A result for this stage
   */
  default StartResult start(StartContextT context) {
    return context.newResult();
  }

  /**
   * PreFetch stage of the fetch lifecycle.
   *
   * @param context PreFetch context with properties for this plugin
   * @return PreFetchResult A result for this stage
   */
  default PreFetchResult preFetch(PreFetchContextT context) {
    return context.newResult();
  }

  /**
   * Fetch stage of the fetch lifecycle.
   *
   * @param context Fetch context with properties for this plugin
   * @return FetchResult A result for this stage
   */
  default FetchResult fetch(FetchContextT context) {
    return context.newResult();
  }

  /**
   * Post-fetch stage. By default it returns a new result from the context without doing any work.
   */
  default PostFetchResult postFetch(PostContextT context) {
    return context.newResult();
  }

  /**
   * Stop stage. By default it returns a new result from the context without doing any work.
   */
  default StopResult stop(StopContextT context) {
    return context.newResult();
  }
}
