/*
 * Pairs a LinkedBlockingQueue of values with the stage, context, type and a private copy of run
 * params. write appends to the tail and next takes from the head, so values come out in write
 * order. hasNext only reports whether the queue is non-empty at that moment, so a producer can
 * still add values after a consumer sees false.
 */
package com.ixsadex.apollo.pipeline;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * params: params for the pipeline run
 */

public class PipelineEvent<T> implements Iterator<T> {
  private Queue<T> values = new LinkedBlockingQueue<>();
  private final Stage stage;
  private final Context context;
  private final String type;
  private final Map<String, Object> params = new HashMap<>();

  public PipelineEvent(Stage stage, Context context, String type, Map<String, Object> params) {
    this.stage = stage;
    this.context = context;
    this.type = type;
    if (params != null) {
      this.params.putAll(params);
    }
  }

  @Override
  public boolean hasNext() {
    return !values.isEmpty();
  }

  @Override
  public T next() {
    // poll returns null on an empty queue rather than throwing, so check hasNext first.
    return values.poll();
  }

  @Override
  public void remove() {
    values.remove();
  }

  public int size() {
    return values.size();
  }

  public void write(T message) {
    values.add(message);
  }

  public Stage getStage() {
    return stage;
  }

  public Context getContext() {
    return context;
  }

  public String getType() {
    return type;
  }

  public Map<String, Object> getParams() {
    return params;
  }

  /**
   * Copies the current queue contents into a fixed-size list, so writes made later do not appear
   * in it.
   */
  public List<T> asList() {
    return Arrays.asList((T[])values.toArray());
  }

  @Override
  public String toString() {
    return "PipelineEvent{" +
      "values=" + values +
      ", stage=" + stage +
      ", context=" + context +
      ", type='" + type + '\'' +
      ", params=" + params +
      '}';
  }
}
