/*
 * Runs the exclusion-list-filter stage on author_s values. Excluded values come from a blob list,
 * an inline list, or both. The tests cover several behaviours: removing listed values while other
 * fields remain, dropping the whole document, case-sensitive matching, and matching on a regex
 * group of each value. They also check the errors for a rule with nothing to exclude and for a
 * list blob that does not exist.
 */
package com.ixsadex.apollo.pipeline.index.stages.filter;

import static com.ixsadex.apollo.pipeline.index.stages.StageTests.json;
import static com.ixsadex.apollo.pipeline.index.stages.StageTests.putBlob;
import static com.ixsadex.apollo.pipeline.index.stages.StageTests.rootCause;
import static com.ixsadex.apollo.pipeline.index.stages.StageTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.stages.StageTests;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExclusionListFilterStageTest {
  private static String excludes;

  @BeforeClass
  public static void putList() throws Exception {
    excludes = putBlob("excludes.txt", "Spam Bot\n".getBytes(StandardCharsets.UTF_8));
  }

  @AfterClass
  public static void deleteList() throws Exception {
    StageTests.deleteBlobs();
  }

  /**
   * Builds a document with a fixed title_s and one author_s value per argument, then splices the
   * rule fragment, written with ' for ", into a single-filter stage.
   */
  private static List<PipelineDocument> filter(String rule, Object... values) throws Exception {
    PipelineDocument doc = new PipelineDocument("1").addField("title_s", "t");
    for (Object value : values) {
      doc.addField("author_s", value);
    }
    return run(doc, json("{'type':'exclusion-list-filter','filters':[{'sourceField':'author_s'," + rule + "}]}"));
  }

  @Test
  public void listedValuesAreRemovedOrDropTheDocument() throws Exception {
    // By default, matching ignores case. So "spam bot" matches the list's "Spam Bot" and "Mallory"
    // matches the inline "mallory", leaving only the middle value.
    PipelineDocument doc = filter("'location':'" + excludes + "','excludeValues':['mallory']", "spam bot", "Alice", "Mallory").get(0);
    assertEquals(Arrays.<Object>asList("Alice"), doc.getFieldValues("author_s"));
    assertEquals("t", doc.getFirstFieldValue("title_s"));
    // With skipDocument, one matching value removes the whole document, so the run returns an
    // empty list.
    assertEquals(0, filter("'location':'" + excludes + "','skipDocument':true", "Alice", "Spam Bot").size());
  }

  @Test
  public void caseSensitiveRuleAndRegexGroup() throws Exception {
    assertEquals(Arrays.<Object>asList("Mallory"), filter("'excludeValues':['mallory'],'caseSensitive':true", "Mallory")
      .get(0).getFieldValues("author_s"));
    // Group 1 of "@(.+)$" is the text after the at sign. For the first value that is "spam.com",
    // which is excluded; for the second it is "ok.org", which stays.
    assertEquals(Arrays.<Object>asList("alice@ok.org"), filter("'excludeValues':['spam.com'],'regexPattern':{'pattern':'@(.+)$','group':1}",
      "bot@spam.com", "alice@ok.org").get(0).getFieldValues("author_s"));
  }

  @Test
  public void ruleWithoutValuesOrWithAMissingListFails() throws Exception {
    // The missing list is named without the run prefix, so no blob by that name exists; each row
    // pairs a rule with text expected in the root cause.
    String[][] rulesAndErrors = {{"'skipDocument':true", "Nothing in the excludes list"}, {"'location':'no-such-list.txt'", "NotFoundException"}};
    for (String[] ruleAndError : rulesAndErrors) {
      try {
        filter(ruleAndError[0], "Alice");
        fail();
      } catch (RuntimeException e) {
        assertTrue(rootCause(e), rootCause(e).contains(ruleAndError[1]));
      }
    }
  }
}
