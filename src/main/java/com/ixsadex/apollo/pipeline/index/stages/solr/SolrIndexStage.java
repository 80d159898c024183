/*
 * Writes documents to Solr and applies the delete and commit commands they carry, then hands each
 * document on. The collection is named by the context, and its client and commitWithin come from
 * the injected search cluster component for each document.
 */
package com.ixsadex.apollo.pipeline.index.stages.solr;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.pipeline.PipelineCollector;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.WithSideEffects;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.PipelineDocumentUtils;
import com.ixsadex.apollo.pipeline.index.config.solr.SolrIndexConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;

import shaded.org.apache.solr.client.solrj.SolrClient;

/**
 * Sends each document to the Solr collection of the context's "collection", with the collection's commitWithin,
 * through the collection's buffer when the context's "bufferDocsForSolr" is true; then runs the document's
 * commands ("commit", "delete" by "id" or "query"). Documents carrying only commands are not indexed. The
 * document goes on unchanged.
 */
@Stage
public class SolrIndexStage extends IndexStage<SolrIndexConfig> implements WithSideEffects {
  private final SearchClusterComponent searchClusterComponent;

  @Inject
  public SolrIndexStage(SearchClusterComponent searchClusterComponent) {
    this.searchClusterComponent = searchClusterComponent;
  }

  @Override
  public void process(PipelineDocument doc, PipelineContext context, SolrIndexConfig config,
                      PipelineCollector<PipelineDocument> collector, StageCallback<PipelineDocument> callback) throws Exception {
    String collection = context.getProperty("collection", String.class);
    if (collection == null) {
      // Fails the whole document when the context names no collection, before anything is sent.
      throw new IllegalStateException("No collection to index document " + doc.getId() + " into");
    }
    int commitWithin = searchClusterComponent.getCommitWithin(collection);
    SolrClient solr = searchClusterComponent.getSolrServer(collection);
    if (!PipelineDocumentUtils.isCommandsDocument(doc)) {
      // Defaults to false when the property is unset; only adds go through the buffer, while
      // commands always use the direct client.
      if (context.getProperty("bufferDocsForSolr", Boolean.FALSE, Boolean.class)) {
        searchClusterComponent.getBufferingSolrServer(collection).add(PipelineDocumentUtils.convertPipelineDocumentToSolr(doc), commitWithin);
      } else {
        solr.add(PipelineDocumentUtils.convertPipelineDocumentToSolr(doc), commitWithin);
      }
    }
    // Commands run after the add and in the order given; a commit here goes to the direct client,
    // not to the buffer.
    for (PipelineDocument.Command command : doc.getCommands()) {
      if ("commit".equals(command.name)) {
        solr.commit();
      } else if ("delete".equals(command.name) && command.params != null && command.params.get("id") != null) {
        solr.deleteById(String.valueOf(command.params.get("id")), commitWithin);
      } else if ("delete".equals(command.name) && command.params != null && command.params.get("query") != null) {
        solr.deleteByQuery(String.valueOf(command.params.get("query")), commitWithin);
      } else {
        // Thrown after the add and any earlier commands have already been sent, so those are not
        // undone.
        throw new IllegalArgumentException("Unknown command " + command + " in document " + doc.getId());
      }
    }
    collector.write(doc);
  }

  @Override
  public Class<SolrIndexConfig> getStageConfigClass() {
    return SolrIndexConfig.class;
  }
}
