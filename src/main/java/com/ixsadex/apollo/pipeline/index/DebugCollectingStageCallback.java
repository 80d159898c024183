package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.Stage;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects, per stage, the documents seen while an index pipeline runs; each stage's output is
 * rebuilt after the fact from the next stage's input, so results are only complete once finish()
 * has been called.
 */
public class DebugCollectingStageCallback implements StageCallback<PipelineDocument> {
  private static final Logger LOG = LoggerFactory.getLogger(DebugCollectingStageCallback.class);

  private final List<IndexPipelineClientResource.StageAndDocs> collected =
      new ArrayList<IndexPipelineClientResource.StageAndDocs>();
  private final Map<String, List<PipelineDocument>> inputDocs =
      new HashMap<String, List<PipelineDocument>>();
  private final AtomicBoolean finished = new AtomicBoolean(false);

  public DebugCollectingStageCallback() {}

  public List<IndexPipelineClientResource.StageAndDocs> getCollectedOutput() {
    // Before finish() the collected entries have no documents yet, so returning them early would
    // hand out empty stages.
    if (!finished.get()) throw new IllegalStateException("Need to call 'finish' with the final output documents first");
    return collected;
  }

  public void finish(Collection<PipelineDocument> docsOut) {
    // The compare-and-set makes finish() run once; a second call would otherwise append every
    // document again.
    if (finished.compareAndSet(false, true)) {
      if (collected.size() > 0) {
        // Set up the output of the N stage with the input of the N+1 and at the end
        for (int i=0; i<collected.size()-1; i++) {
          IndexPipelineClientResource.StageAndDocs current = collected.get(i);
          IndexPipelineClientResource.StageAndDocs next = collected.get(i + 1);
          // A stage's output is taken to be the input recorded for the next stage; if nothing was
          // recorded under that id, the stage is left with no documents.
          List<PipelineDocument> outputDocs = inputDocs.get(next.stageId);
          if (outputDocs != null) {
            for(PipelineDocument doc : outputDocs) {
              // Copies are added so that later changes to the stored inputs do not show up in the
              // previous stage's output.
              current.docs.add(new PipelineDocument(doc));
            }
          }
        }

        // Set up the last stage
        collected.get(collected.size()-1).docs.addAll(docsOut);
      }
    }
  }
  
  @Override
  public void report(PipelineDocument message, String status, Stage stage,
                     PipelineContext context, StageConfig stageConfig) {

    // For each "consecutive" stage, we track what documents came in
    // to the stage. The output of a stage is taken to be the input of
    // the next one; the last stage gets the final output documents
    // passed to finish().
    //
    // Whenever an 'input' status comes in, the document is recorded as
    // input into the current stage, and the stage is added to the
    // collected stage list if it isn't the last one there already.
    // Any other status is only logged.

    if (status.equals("input")) {
      // Only 'input' reports are recorded; onComplete and onError do nothing, so the error field
      // is never filled from this path.
      recordInput(message, stage, context, stageConfig, null);
    }

    LOG.debug("PipelineDocument "+message.getId()+" got status '"+status+"' in "+stageConfig.getType()+" Stage "+stageConfig.getId());
  }

  @Override
  public void onComplete(PipelineDocument message, Stage stage, PipelineContext context,
                         StageConfig stageConfig) {
  }

  @Override
  public void onError(PipelineDocument message, Stage stage, PipelineContext context,
                      StageConfig stageConfig, Exception e) throws Exception {
  }

  // Records the document as input of the current stage and starts a new collected entry when the stage changes
  private void recordInput(PipelineDocument message, Stage stage, PipelineContext context,
                           StageConfig stageConfig, Throwable e) {
    // A missing "stageIndex" property would fail unboxing into the int; stages without an explicit
    // id fall back to "type::index", for example "field-mapping::2".
    int idx = context.getProperty("stageIndex", Integer.class);
    String type = stageConfig.getType();
    String currentId = stageConfig.getId().or(type+"::"+idx);

    List<PipelineDocument> docs = inputDocs.get(currentId);
    if (docs == null) {
      docs = new ArrayList<PipelineDocument>();
      inputDocs.put(currentId, docs);
    }
    // The document is copied because the stage may go on to modify the message it was given.
    docs.add(new PipelineDocument(message));

    if (collected.size() == 0) {
      IndexPipelineClientResource.StageAndDocs last = new IndexPipelineClientResource.StageAndDocs();
      last.stageId = currentId;
      last.context = Collections.unmodifiableMap(context.getProperties());
      last.stageType = stageConfig.getType();
      if (e != null)
        last.error = e.getMessage();
      collected.add(last);
    } else {
      IndexPipelineClientResource.StageAndDocs last = collected.get(collected.size() - 1);
      // A new entry starts only when the id differs from the last one, so stages are treated as
      // consecutive; a stage id that reappears later gets a second entry while sharing one input
      // list.
      if (!last.stageId.equals(currentId)) {
        last = new IndexPipelineClientResource.StageAndDocs();
        last.stageId = currentId;
        last.context = Collections.unmodifiableMap(context.getProperties());
        last.stageType = stageConfig.getType();
        if (e != null)
          last.error = e.getMessage();
        collected.add(last);
      }
    }
  }

}
