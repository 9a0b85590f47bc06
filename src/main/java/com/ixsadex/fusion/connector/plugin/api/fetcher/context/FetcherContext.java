/*
 * Defines the context handed to each of the five fetch lifecycle stages (start, pre-fetch, fetch,
 * post-fetch and stop), each as an interface, an abstract base and a default class. Every
 * sub-interface narrows newResult to its own result type, which is how Fetcher's default stage
 * methods return an empty result of the matching kind. Pre-fetch, fetch and post-fetch contexts
 * add a Phase, fetch also adds its input, and start adds a parser configuration container. All
 * fields are final; withNodeInfo builds a copy with new node details and every other value carried
 * over.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.context;

import com.ixsadex.fusion.connector.plugin.api.NodeInfo;
import com.ixsadex.fusion.connector.plugin.api.RequestInfo;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetcherResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PostFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PreFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.job.JobRunInfo;
import com.ixsadex.fusion.connector.plugin.parsing.ParserConfigContainer;
import com.ixsadex.fusion.schema.ModelGenerator;

public interface FetcherContext {

  ConnectorConfig getConnectorConfig();

  /**
   * Returns the general result type here; each stage interface below overrides it with its own
   * result class, so the stage methods in Fetcher get the right type without casts.
   */
  FetcherResult newResult();

  JobRunInfo getJobRunInfo();

  NodeInfo getNodeInfo();

  RequestInfo getRequestInfo();

  /**
   * Context for the start stage, the only one that carries a parser configuration container, and
   * it has no Phase.
   */
  interface StartContext extends FetcherContext {

    @Override
    StartResult newResult();

    /**
     * Returns a new context rather than altering this one, as DefaultStartContext shows.
     */
    StartContext withNodeInfo(NodeInfo nodeInfo);

    ParserConfigContainer getParserConfigContainer();
  }

  /**
   * Fixes newResult for start contexts, so subclasses only supply the parser container and
   * withNodeInfo.
   */
  abstract class AbstractStartContext extends AbstractFetcherContext implements StartContext {

    protected AbstractStartContext(
        ConnectorConfig connectorConfig,
        JobRunInfo jobRunInfo,
        NodeInfo nodeInfo,
        RequestInfo requestInfo) {
      super(connectorConfig, jobRunInfo, nodeInfo, requestInfo);
    }

    @Override
    public StartResult newResult() {
      return new StartResult();
    }
  }

  class DefaultStartContext extends AbstractStartContext {
    /**
     * Null when built through any constructor other than the five-argument one.
     */
    private final ParserConfigContainer parserConfigContainer;

    public DefaultStartContext(
        ConnectorConfig connectorConfig,
        JobRunInfo jobRunInfo,
        NodeInfo nodeInfo,
        RequestInfo requestInfo,
        ParserConfigContainer parserConfigContainer) {
      super(connectorConfig, jobRunInfo, nodeInfo, requestInfo);
      this.parserConfigContainer = parserConfigContainer;
    }

    public DefaultStartContext(
        ConnectorConfig connectorConfig,
        JobRunInfo jobRunInfo,
        NodeInfo nodeInfo,
        RequestInfo requestInfo) {
      // Delegates with a null parser container.
      this(connectorConfig, jobRunInfo, nodeInfo, requestInfo, null);
    }

    public DefaultStartContext(
        ConnectorConfig connectorConfig,
        JobRunInfo jobRunInfo,
        RequestInfo requestInfo) {
      // Delegates with null node info; withNodeInfo can add it later.
      this(connectorConfig, jobRunInfo, null, requestInfo);
    }

    public DefaultStartContext(ConnectorConfig connectorConfig, JobRunInfo jobRunInfo) {
      // Builds a new RequestInfo per call from ModelGenerator.randomId() instead of sharing one;
      // node info and parser container end up null.
      this(connectorConfig, jobRunInfo, new RequestInfo(ModelGenerator.randomId()));
    }

    @Override
    public ParserConfigContainer getParserConfigContainer() {
      return parserConfigContainer;
    }

    @Override
    public StartContext withNodeInfo(NodeInfo nodeInfo) {
      // Copies every value except node info, keeping the same RequestInfo so the copy still
      // belongs to the same request; the original context is left as it was.
      return new DefaultStartContext(
          getConnectorConfig(),
          getJobRunInfo(),
          nodeInfo,
          getRequestInfo(),
          getParserConfigContainer());
    }
  }

  /**
   * Context for the stop stage; like start it has no Phase, and unlike start it has no parser
   * container.
   */
  interface StopContext extends FetcherContext {

    @Override
    StopResult newResult();

    StopContext withNodeInfo(NodeInfo nodeInfo);
  }

  /**
   * Fixes newResult to a new StopResult for stop contexts.
   */
  abstract class AbstractStopContext extends AbstractFetcherContext implements StopContext {

    protected AbstractStopContext(
        ConnectorConfig connectorConfig,
        JobRunInfo jobRunInfo,
        NodeInfo nodeInfo,
        RequestInfo requestInfo) {
      super(connectorConfig, jobRunInfo, nodeInfo, requestInfo);
    }

    @Override
    public StopResult newResult() {
      return new StopResult();
    }
  }

  class DefaultStopContext extends AbstractStopContext {

    public DefaultStopContext(
        ConnectorConfig connectorConfig,
        JobRunInfo jobRunInfo,
        NodeInfo nodeInfo,
        RequestInfo requestInfo) {
      super(connectorConfig, jobRunInfo, nodeInfo, requestInfo);
    }

    /**
     * Same chain as the start context: three arguments fill in null node info, and two arguments
     * also generate request details from ModelGenerator.randomId().
     */
    public DefaultStopContext(
        ConnectorConfig connectorConfig,
        JobRunInfo jobRunInfo,
        RequestInfo requestInfo) {
      this(connectorConfig, jobRunInfo, null, requestInfo);
    }

    public DefaultStopContext(ConnectorConfig connectorConfig, JobRunInfo jobRunInfo) {
      this(connectorConfig, jobRunInfo, new RequestInfo(ModelGenerator.randomId()));
    }

    @Override
    public StopContext withNodeInfo(NodeInfo nodeInfo) {
      // Copies config, job run and request details with the new node info; there is no
      // stage-specific value to carry over.
      return new DefaultStopContext(
          getConnectorConfig(),
          getJobRunInfo(),
          nodeInfo,
          getRequestInfo());
    }
  }

  /**
   * Pre-fetch contexts add the Phase, which may carry a FetchQuery naming the states to select.
   */
  interface PreFetchContext extends FetcherContext {

    @Override
    PreFetchResult newResult();

    Phase getPhase();

    PreFetchContext withNodeInfo(NodeInfo nodeInfo);
  }

  abstract class AbstractPreFetchContext extends AbstractFetcherContext implements
      PreFetchContext {

    private final Phase phase;

    protected AbstractPreFetchContext(
        ConnectorConfig connectorConfig,
        JobRunInfo jobRunInfo,
        NodeInfo nodeInfo,
        RequestInfo requestInfo,
        Phase phase) {
      super(connectorConfig, jobRunInfo, nodeInfo, requestInfo);
      this.phase = phase;
    }

    @Override
    public PreFetchResult newResult() {
      return new PreFetchResult();
    }

    @Override
    public Phase getPhase() {
      return phase;
    }
  }

  class DefaultPreFetchContext extends AbstractPreFetchContext {

    public DefaultPreFetchContext(
        ConnectorConfig connectorConfig,
        JobRunInfo jobRunInfo,
        NodeInfo nodeInfo,
        RequestInfo requestInfo,
        Phase phase) {
      super(connectorConfig, jobRunInfo, nodeInfo, requestInfo, phase);
    }

    public DefaultPreFetchContext(
        ConnectorConfig connectorConfig,
        JobRunInfo jobRunInfo,
        Phase phase) {
      // With no node or request details given, node info is null and request details come from
      // ModelGenerator.randomId(); unlike the start and stop contexts, this constructor calls the
      // full one directly.
      this(connectorConfig, jobRunInfo, null, new RequestInfo(ModelGenerator.randomId()), phase);
    }

    @Override
    public PreFetchContext withNodeInfo(NodeInfo nodeInfo) {
      // Carries the phase over to the copy along with the shared values.
      return new DefaultPreFetchContext(
          getConnectorConfig(),
          getJobRunInfo(),
          nodeInfo,
          getRequestInfo(),
          getPhase());
    }
  }

  /**
   * Fetch contexts carry both the Phase and a FetchInput, and withNodeInfo must keep both.
   */
  interface FetchContext extends FetcherContext {

    @Override
    FetchResult newResult();

    FetchInput getFetchInput();

    Phase getPhase();

    FetchContext withNodeInfo(NodeInfo nodeInfo);
  }

  abstract class AbstractFetchContext extends AbstractFetcherContext implements FetchContext {

    private final FetchInput fetchInput;
    private final Phase phase;

    protected AbstractFetchContext(
        ConnectorConfig connectorConfig,
        JobRunInfo jobRunInfo,
        NodeInfo nodeInfo,
        RequestInfo requestInfo,
        Phase phase,
        FetchInput fetchInput) {
      super(connectorConfig, jobRunInfo, nodeInfo, requestInfo);
      this.phase = phase;
      this.fetchInput = fetchInput;
    }

    @Override
    public FetchInput getFetchInput() {
      return fetchInput;
    }

    @Override
    public Phase getPhase() {
      return phase;
    }

    @Override
    public FetchResult newResult() {
      return new FetchResult();
    }
  }

  class DefaultFetchContext extends AbstractFetchContext {

    public DefaultFetchContext(
        ConnectorConfig connectorConfig,
        JobRunInfo jobRunInfo,
        NodeInfo nodeInfo,
        RequestInfo requestInfo,
        Phase phase,
        FetchInput fetchInput) {
      super(connectorConfig, jobRunInfo, nodeInfo, requestInfo, phase, fetchInput);
    }

    public DefaultFetchContext(
        ConnectorConfig connectorConfig,
        JobRunInfo jobRunInfo,
        Phase phase,
        FetchInput fetchInput) {
      // Calls the superclass constructor directly with null node info and request details from
      // ModelGenerator.randomId(), which gives the same result as chaining to the six-argument
      // constructor.
      super(
          connectorConfig,
          jobRunInfo,
          null,
          new RequestInfo(ModelGenerator.randomId()),
          phase,
          fetchInput);
    }

    @Override
    public FetchContext withNodeInfo(NodeInfo nodeInfo) {
      // Copies all five other values, so the phase and fetch input reach the copy unchanged.
      return new DefaultFetchContext(
          getConnectorConfig(),
          getJobRunInfo(),
          nodeInfo,
          getRequestInfo(),
          getPhase(),
          getFetchInput());
    }
  }

  /**
   * Post-fetch contexts mirror pre-fetch ones: a Phase plus the shared values, with
   * PostFetchResult as the result type.
   */
  interface PostFetchContext extends FetcherContext {

    @Override
    PostFetchResult newResult();

    Phase getPhase();

    PostFetchContext withNodeInfo(NodeInfo nodeInfo);
  }

  abstract class AbstractPostFetchContext extends AbstractFetcherContext implements PostFetchContext {

    private final Phase phase;

    protected AbstractPostFetchContext(
        ConnectorConfig connectorConfig,
        JobRunInfo jobRunInfo,
        NodeInfo nodeInfo,
        RequestInfo requestInfo,
        Phase phase) {
      super(connectorConfig, jobRunInfo, nodeInfo, requestInfo);
      this.phase = phase;
    }

    @Override
    public Phase getPhase() {
      return phase;
    }

    @Override
    public PostFetchResult newResult() {
      return new PostFetchResult();
    }
  }

  class DefaultPostFetchContext extends AbstractPostFetchContext {

    public DefaultPostFetchContext(
        ConnectorConfig connectorConfig,
        JobRunInfo jobRunInfo,
        NodeInfo nodeInfo,
        RequestInfo requestInfo,
        Phase phase) {
      super(connectorConfig, jobRunInfo, nodeInfo, requestInfo, phase);
    }

    public DefaultPostFetchContext(ConnectorConfig connectorConfig, JobRunInfo jobRunInfo, Phase phase) {
      // Same defaults as the other short constructors: null node info and new request details from
      // ModelGenerator.randomId().
      super(connectorConfig, jobRunInfo, null, new RequestInfo(ModelGenerator.randomId()), phase);
    }

    @Override
    public PostFetchContext withNodeInfo(NodeInfo nodeInfo) {
      // Keeps the phase and request details, so the copy refers to the same phase and request.
      return new DefaultPostFetchContext(
          getConnectorConfig(),
          getJobRunInfo(),
          nodeInfo,
          getRequestInfo(),
          getPhase());
    }
  }
}
