package com.ixsadex.apollo.pipeline.index.stages.split;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageOutput;
import com.ixsadex.apollo.pipeline.index.IndexStage;

import java.io.InputStream;

import javax.inject.Inject;

public class ContainerSplitterStage extends IndexStage<ContainerSplitterStageConfig> {

  private ContainerSplitter splitter;

  @Inject
  public ContainerSplitterStage(@Assisted StageAssistFactoryParams stageInfo, ContainerSplitter splitter) {
    super(stageInfo);
    this.splitter = splitter;
  }

  @Override
  public void process(PipelineDocument document, Context context, StageOutput<PipelineDocument> output) throws Exception {
    // The raw stream travels in this field. Without it, the doc passes through unsplit and only
    // missing.stream is counted.
    InputStream is = (InputStream)document.getFirstFieldValue("_input_stream_");
    if (is == null) {
      getMetricRegistry().meter("missing.stream").mark();
      output.send(document, context);
      return;
    }

    SplitterCallback splitterCallback = new SplitterCallback() {
      @Override
      public void write(PipelineDocument document) {
        // Each split-off doc is sent with its own child context.
        output.send(document, context.newChildContext());
      }
    };

    // The stream is removed before splitting and is put back only when no split happens.
    document.removeFields("_input_stream_");

    if (splitter.maybeSplit(is, document.getId(), null, -1,document, splitterCallback, getConfiguration().getSplitterConfig())) {
      getMetricRegistry().meter("split.input").mark();
    } else {
      //Now at this point, we want to send the stream along if we were unable to split it, unless it can't be reset.
      //reset the stream so that processing can work
      if (is.markSupported()) {
        try {
          is.reset();
        } catch (Exception e) {
          getMetricRegistry().meter("split.skipped.cant_reset").mark();
        }
      }
      //Make sure to put the stream back onto the PipelineDocument
      document.addField("_input_stream_", is);
      getMetricRegistry().meter("split.skipped").mark();
      output.send(document, context);
    }
  }
}
