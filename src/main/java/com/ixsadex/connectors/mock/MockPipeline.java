/*
 * Pipeline processor that fails on request, driven by the context's pipeline value, and otherwise
 * hands each document to a MockSink whose counters and status it exposes.
 */
package com.ixsadex.connectors.mock;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockPipeline extends PipelineProcessor {
  private static final Logger LOG = LoggerFactory.getLogger(MockPipeline.class);

  public static final String FAILING_PIPELINE = "failing_pipeline";
  public static final String FAILING_STAGE = "failing_stage";

  MockSink sink;
  
  public MockPipeline() {
    sink = new MockSink();
  }
  /**
   * Lets a caller keep a reference to the sink, so stored documents can be inspected after
   * processing.
   */
  public MockPipeline(MockSink sink) {
    this.sink = sink;
  }
  
  protected void doProcess(PipelineDocument doc, Context ctx) throws Exception {
    String pipelineId = ctx.getString("pipeline");
    // FAILING_PIPELINE throws before the stage callback is fetched and FAILING_STAGE throws just
    // after, so the two cover failures on either side of that call.
    if (FAILING_PIPELINE.equals(pipelineId)) {
      throw new Exception("Failing pipeline, doc=" + doc + ", ctx=" + ctx);
    }
    ctx.getStageCallback();
    if (FAILING_STAGE.equals(pipelineId)) {
      Exception e = new Exception("Failing stage, doc=" + doc + ", ctx=" + ctx);
      throw e;
    }
    
    sink.process(doc, ctx);
  }

  public Map<String, Object> getStatus() {
    return sink.getStatus();
  }

  public MockSink getMockSink() {
    if (sink instanceof MockSink) {
      return (MockSink)sink;
    }
    return null;
  }
  
  public void reset() {
    if (sink != null) sink.reset();
  }
  
  public int getCounter(String name) {
    Number number = sink.getCounters().get(name);
    // Missing counters read as 0; intValue truncates values beyond the int range.
    if (number == null) return 0;
    else return number.intValue();
  }
}
