/*
 * Calls TikaParsingStage directly, without a pipeline. It hands the stage a document whose raw
 * content is HTML text or bytes and gathers the output in a collector. The tests check the
 * extracted body text, title and content type, the parsing status field, and whether raw content
 * is kept. They also check that a broken PDF either fails or, when failed documents are allowed,
 * yields a document marked failed.
 */
package com.ixsadex.apollo.pipeline.index.stages.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.PipelineDocumentCollector;
import com.ixsadex.apollo.pipeline.index.config.parse.TikaParsingConfig;

import java.util.List;

import org.junit.Test;

public class TikaParsingStageTest {
  private static final String HTML = "<html><head><title>T</title></head><body><p>Hello <b>world</b></p></body></html>";

  /**
   * Only addFailedDocs and addOriginalContent vary here; the stage hands its results to the
   * collector rather than returning them.
   */
  private List<PipelineDocument> parse(Object content, boolean addFailedDocs, boolean addOriginalContent) throws Exception {
    PipelineDocumentCollector collector = new PipelineDocumentCollector();
    TikaParsingConfig config = new TikaParsingConfig("t", false, false, addFailedDocs, addOriginalContent, null, null, null);
    new TikaParsingStage().process(new PipelineDocument("1").addField(PipelineDocument.RAW_CONTENT, content), null, config, collector, null);
    return collector.getDocuments();
  }

  @Test
  public void rawHtmlBecomesTextAndMetadataFields() throws Exception {
    PipelineDocument doc = parse(HTML, false, false).get(0);
    assertEquals("Hello world", doc.getFirstFieldValue("body"));
    assertEquals("T", doc.getFirstFieldValue("dc:title"));
    // Checked with startsWith because the detected type may carry parameters such as a charset.
    assertTrue(String.valueOf(doc.getFirstFieldValue("Content-Type")).startsWith("text/html"));
    assertEquals("success", doc.getFirstFieldValue("parsing"));
    assertNull(doc.getFirstFieldValue(PipelineDocument.RAW_CONTENT));

    // When passed as bytes with addOriginalContent set, the raw content stays on the output
    // document as a byte array.
    assertTrue(parse(HTML.getBytes("UTF-8"), false, true).get(0).getFirstFieldValue(PipelineDocument.RAW_CONTENT) instanceof byte[]);
  }

  @Test
  public void aFailedParseFailsTheDocumentOrMarksIt() throws Exception {
    // A PDF header followed by text that is no valid PDF body.
    byte[] brokenPdf = "%PDF-1.4\nbroken".getBytes("UTF-8");
    try {
      parse(brokenPdf, false, false);
      fail();
    } catch (Exception expected) {
    }
    PipelineDocument doc = parse(brokenPdf, true, false).get(0);
    assertEquals("failed", doc.getFirstFieldValue("parsing"));
  }
}
