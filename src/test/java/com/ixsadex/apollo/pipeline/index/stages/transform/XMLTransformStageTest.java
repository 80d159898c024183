/*
 * Runs the xml-transform stage on an RSS body. Each node at rootXPath becomes its own document,
 * filled from the field mappings, the constant metadata and the parent id field. The tests check
 * the split output. They also check that a body that does not parse as XML leaves the input
 * document as the only result.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import static com.ixsadex.apollo.pipeline.index.stages.StageTests.json;
import static com.ixsadex.apollo.pipeline.index.stages.StageTests.run;
import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class XMLTransformStageTest {
  private static List<PipelineDocument> transform(String body, boolean keepParent) throws Exception {
    // keepParent is spliced in as a JSON boolean; both tests pass false, so the parent is not
    // among the split output.
    return run(new PipelineDocument("feed1").addField("body", body), json("{'type':'xml-transform','rootXPath':'/rss/channel/item',"
      + "'mappings':[{'field':'title_s','xpath':'/rss/channel/item/title'},{'field':'link_s','xpath':'/rss/channel/item/link'}],"
      + "'metadata':[{'field':'source_s','value':'rss'}],'parentIdField':'parent_id_s','keepParent':" + keepParent + "}"));
  }

  @Test
  public void eachItemBecomesADocument() throws Exception {
    List<PipelineDocument> out = transform("<rss><channel><title>News</title><item><title>A</title><link>u1</link></item>"
      + "<item><title>B</title></item></channel></rss>", false);
    assertEquals(2, out.size());
    // Child ids are the parent id, "#", and the item's zero-based position.
    assertEquals("feed1#0", out.get(0).getId());
    assertEquals("feed1#1", out.get(1).getId());
    // The xpaths are absolute, yet each document gets only its own item's values, so the first
    // gets the first title and link.
    assertEquals(Arrays.<Object>asList("A", "u1", "rss", "feed1"), Arrays.asList(out.get(0).getFirstFieldValue("title_s"),
      out.get(0).getFirstFieldValue("link_s"), out.get(0).getFirstFieldValue("source_s"), out.get(0).getFirstFieldValue("parent_id_s")));
    assertEquals("B", out.get(1).getFirstFieldValue("title_s"));
    // The second item has no link, and the body field is not copied to children.
    assertEquals(null, out.get(1).getFirstFieldValue("body"));
  }

  @Test
  public void bodyThatIsNoXmlPassesTheDocumentOn() throws Exception {
    List<PipelineDocument> out = transform("not xml", false);
    assertEquals(1, out.size());
    assertEquals("feed1", out.get(0).getId());
  }
}
