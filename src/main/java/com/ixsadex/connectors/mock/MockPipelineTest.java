/*
 * Runs one document through a MockPipeline with a shared sink under two stage callback
 * implementations. It checks that the document is stored with data source fields and no error
 * metric, and that both failure modes throw.
 */
package com.ixsadex.connectors.mock;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.SharedTestBase;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.datasource.DataSourceUtils;
import com.ixsadex.connectors.pipeline.ConnectorsCallback;
import com.ixsadex.connectors.test.Unit;

import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(Unit.class)
public class MockPipelineTest extends SharedTestBase {
  
  @Test
  public void testMockStageCallback() throws Exception {
    MockStageCallback cb = new MockStageCallback();
    doTest(cb, cb.getMetricRegistry());
  }
  
  @Test
  public void testConnectorsCallback() throws Exception {
    ConnectorsCallback cb = new ConnectorsCallback("foobar");
    doTest((StageCallback) cb, cb.getRegistry());
  }
  
  private void doTest(StageCallback<PipelineDocument> cb, MetricRegistry r) throws Exception {
    MockSink sink = new MockSink();
    MockPipeline p = new MockPipeline(sink);
    DataSource ds = MockConnectorUtils.getMockFSDS("test", -1L, 100L);
    ds.setPipeline("foobar");
    // The callback passed here is the one whose registry doTest checks for pipeline.errors.
    Context ctx = DataSourceUtils.createContext(null, ds, cb);
    PipelineDocument doc = new PipelineDocument("1");
    doc.addField("foo", "bar");
    p.process(doc, ctx);
    assertNull("0 errors", r.getCounters().get("pipeline.errors"));
    assertEquals("1 doc available", 1, sink.docs.size());
    PipelineDocument d = sink.getDoc("1");
    assertNotNull(d);
    // The test sets only foo, so these data source fields must be added during p.process from the
    // data source in the context.
    assertNotNull("_lw_data_source_s", d.getFirstField("_lw_data_source_s"));
    assertEquals("_lw_data_source_pipeline_s", "foobar", d.getFirstField("_lw_data_source_pipeline_s").getValue());
    assertEquals("_lw_data_source_type_s", "lucid.mock/file", d.getFirstField("_lw_data_source_type_s").getValue());
    // Changing the context value switches MockPipeline into a failing mode for the next call.
    ctx.set("pipeline", MockPipeline.FAILING_PIPELINE);
    d.setId("2");
    // fail throws an AssertionError, which is not an Exception, so the empty catch blocks swallow
    // only the expected processing failure.
    try {
      p.process(doc, ctx);
      fail("should generate exception");
    } catch (Exception e) {
      
    }
    ctx.set("pipeline", MockPipeline.FAILING_STAGE);
    try {
      p.process(doc, ctx);
      fail("should generate exception");
    } catch (Exception e) {
      
    }
  }
}
