package com.ixsadex.apollo.pipeline;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stage that produces messages by itself instead of (or as well as) transforming those it
 * receives. The pipeline hands it the stage output to emit into and a callback to run once it has
 * produced everything.
 */
public abstract class AbstractGenerator<M, C extends StageConfig> extends AbstractStage<M, C> {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractGenerator.class);

  private volatile StageOutput<M> stageOutput;
  private final List<Runnable> finishedCallbacks = new CopyOnWriteArrayList<>();
  private final AtomicBoolean finished = new AtomicBoolean(false);

  protected AbstractGenerator(StageAssistFactoryParams params) {
    super(params);
  }

  public void setStageOutput(StageOutput<M> stageOutput) {
    this.stageOutput = stageOutput;
  }

  public StageOutput<M> getStageOutput() {
    return stageOutput;
  }

  /**
   * Registers a callback to run when the generator has finished.
   */
  public void onFinished(Runnable callback) {
    finishedCallbacks.add(callback);
  }

  /**
   * Sends a generated message on, in a new context of this stage.
   */
  protected void emit(M message) {
    emit(message, getContextFactory().newContext());
  }

  protected void emit(M message, Context context) {
    if (stageOutput == null) {
      throw new IllegalStateException("Generator " + getId() + " has no stage output; it must run inside a started pipeline");
    }
    stageOutput.send(message, context);
  }

  /**
   * Called by subclasses once they have produced all messages; runs the finished callbacks once.
   */
  protected void finished() {
    if (finished.compareAndSet(false, true)) {
      for (Runnable callback : finishedCallbacks) {
        try {
          callback.run();
        } catch (RuntimeException e) {
          LOG.warn("Finished callback of generator {} failed", getId(), e);
        }
      }
    }
  }

  public boolean isFinished() {
    return finished.get();
  }
}
