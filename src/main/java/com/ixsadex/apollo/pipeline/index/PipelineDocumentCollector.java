/*
 * Gathers every document passed to write, in write order. A caller can hand it to Stage.process
 * and read the results afterwards.
 */
package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineCollector;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the documents a stage writes, in order.
 */
public class PipelineDocumentCollector implements PipelineCollector<PipelineDocument> {
  private final List<PipelineDocument> documents = new ArrayList<PipelineDocument>();

  @Override
  public void write(PipelineDocument document) {
    documents.add(document);
  }

  public List<PipelineDocument> getDocuments() {
    // Returns the live list, so later writes show up in it and callers can change it.
    return documents;
  }
}
