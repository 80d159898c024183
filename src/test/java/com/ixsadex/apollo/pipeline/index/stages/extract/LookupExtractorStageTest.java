/*
 * Runs the lookup-extraction stage through StageTests.run on a one-sentence document. Its phrases
 * come from two places: a list stored as a ZooKeeper blob and an inline map in the rule. The blob
 * is stored once for the class and deleted afterwards. Each test builds a fresh single-rule stage,
 * either case-insensitive or case-sensitive. It then checks both the values copied to entities_ss
 * and the type and span annotations left on the source field.
 */
package com.ixsadex.apollo.pipeline.index.stages.extract;

import static com.ixsadex.apollo.pipeline.index.stages.StageTests.json;
import static com.ixsadex.apollo.pipeline.index.stages.StageTests.putBlob;
import static com.ixsadex.apollo.pipeline.index.stages.StageTests.run;
import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.stages.StageTests;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LookupExtractorStageTest {
  /**
   * Holds the name putBlob returned, which carries the run's unique prefix, so the rule must cite
   * this name and not "colours.lst" itself.
   */
  private static String colours;

  @BeforeClass
  public static void putList() throws Exception {
    colours = putBlob("colours.lst", "red\nblue\n".getBytes(StandardCharsets.UTF_8));
  }

  @AfterClass
  public static void deleteList() throws Exception {
    StageTests.deleteBlobs();
  }

  private static PipelineDocument extract(boolean caseSensitive) throws Exception {
    // a list that does not exist is only logged
    String stage = json("{'type':'lookup-extraction','rules':[{'source':['description'],'target':'entities_ss',"
      + "'caseSensitive':" + caseSensitive + ",'entityTypeMap':{'Color':['" + colours + "','missing.lst']},"
      + "'additionalEntityMap':{'City':['New York']}}]}");
    return run(new PipelineDocument("1").addField("description", "I saw a Red car in New York."), stage).get(0);
  }

  @Test
  public void listAndInlinePhrasesAreAnnotatedAndCopiedToTheTarget() throws Exception {
    PipelineDocument doc = extract(false);
    assertEquals(new HashSet<Object>(Arrays.asList("Red", "New York")), new HashSet<Object>(doc.getFieldValues("entities_ss")));
    Set<String> annotations = new HashSet<String>();
    for (Annotation a : doc.getFirstField("description").getAnnotations()) {
      annotations.add(a.getType() + " " + a.getStart() + "-" + a.getEnd());
    }
    // As asserted, spans are start and end character positions with the end inclusive: "Red"
    // begins at 8 and its last letter is at 10, and "New York" runs from 19 to 26.
    assertEquals(new HashSet<String>(Arrays.asList("Color 8-10", "City 19-26")), annotations);
  }

  @Test
  public void caseSensitiveRuleMatchesOnlyTheSameCase() throws Exception {
    // With case kept, the list's lower-case "red" no longer matches "Red" in the text, so only the
    // inline phrase remains.
    assertEquals(Arrays.<Object>asList("New York"), extract(true).getFieldValues("entities_ss"));
  }
}
