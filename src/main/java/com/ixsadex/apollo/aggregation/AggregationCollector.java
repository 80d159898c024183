package com.ixsadex.apollo.aggregation;

/**
 * Sink for finished aggregation results, and the source of their empty documents.
 */
public interface AggregationCollector {

  /**
   * The empty document a group's result is built in before being passed to emit.
   */
  Aggregatable newInstance();

  /**
   * Receives one finished result per group key, at finish or when the group is evicted.
   */
  void emit(String key, Aggregatable result) throws Exception;

  /**
   * Flushes what was emitted.
   */
  void finish() throws Exception;
}
