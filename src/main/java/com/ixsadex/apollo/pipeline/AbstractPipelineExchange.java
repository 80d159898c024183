package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * The body a pipeline's Camel route carries: the messages a stage reads, the messages it writes,
 * the current stage config, the run's context, callback and metrics. finish() makes what was
 * written the input of the next stage (or of the caller).
 */
public abstract class AbstractPipelineExchange<M> implements PipelineCollector<M> {
  private final StageCallback<M> callback;
  private final MetricRegistry metrics;
  private final PipelineContext context = new PipelineContext();
  private StageConfig stageConfig;
  private List<M> input = new ArrayList<M>();
  /**
   * Index of the next input message to hand out; only finish() resets it.
   */
  private int next;
  private List<M> output = new ArrayList<M>();

  protected AbstractPipelineExchange(StageCallback<M> callback, MetricRegistry metrics) {
    this.callback = callback;
    this.metrics = metrics;
  }

  public StageConfig getStageConfig() {
    return stageConfig;
  }

  public void setStageConfig(StageConfig stageConfig) {
    this.stageConfig = stageConfig;
  }

  public PipelineContext getContext() {
    return context;
  }

  public MetricRegistry getMetrics() {
    return metrics;
  }

  public StageCallback<M> getCallback() {
    return callback;
  }

  public boolean hasNext() {
    return next < input.size();
  }

  public M next() {
    // Past the end the list throws IndexOutOfBoundsException, so check hasNext() first.
    return input.get(next++);
  }

  @Override
  public void write(M message) {
    output.add(message);
  }

  public void finish() {
    // Input that next() has not yet read is dropped here. The written list itself becomes the
    // input, and a new list takes later writes.
    input = output;
    next = 0;
    output = new ArrayList<M>();
  }
}
