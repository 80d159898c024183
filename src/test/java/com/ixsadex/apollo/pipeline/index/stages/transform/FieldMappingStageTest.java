/*
 * Reads a FieldMappingConfig from JSON with the shared ObjectMapper and applies FieldMappingStage
 * to one document. Rules are tried in order against each field name. A source written as /.../ is
 * a regex whose groups fill $1 in the target. An optional unmapped rule renames fields that no
 * rule matched; without it, such fields keep their names.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;

import java.util.Arrays;

import org.junit.Test;

public class FieldMappingStageTest {
  private PipelineDocument map(String configJson, PipelineDocument doc) throws Exception {
    FieldMappingConfig config = ObjectMapperFactory.create().readValue(configJson, FieldMappingConfig.class);
    return new FieldMappingStage().process(null, config, doc, null);
  }

  @Test
  public void firstMatchingRuleRenamesAndUnmappedRuleTakesTheRest() throws Exception {
    PipelineDocument doc = new PipelineDocument("1").addField("field_title", "a").addField("author", "b")
      .addField("author", "c").addField("year", 2000);
    PipelineDocument out = map("{\"type\":\"field-mapping\",\"rules\":["
      + "{\"source\":\"/field_(.*)/\",\"target\":\"field_$1_s\",\"operation\":\"MOVE\"},"
      + "{\"source\":\"year\",\"target\":\"year_i\"}],"
      + "\"unmapped\":{\"source\":\"/(.*)/\",\"target\":\"$1_ss\"}}", doc);
    // field_title matches the first rule and becomes field_title_s. author matches neither rule
    // and falls to the unmapped rule as author_ss. Field order follows the input.
    assertEquals(Arrays.asList("field_title_s", "author_ss", "year_i"), Arrays.asList(out.getFieldNames().toArray()));
    assertEquals(Arrays.<Object>asList("b", "c"), out.getFieldValues("author_ss"));
    assertEquals("1", out.getId());
  }

  @Test
  public void withoutUnmappedRuleOtherFieldsStay() throws Exception {
    PipelineDocument out = map("{\"type\":\"field-mapping\",\"rules\":[{\"source\":\"/a(b)?/\",\"target\":\"x$1\"}]}",
      new PipelineDocument("1").addField("a", 1).addField("ab", 2).addField("abc", 3));
    // "a" matches with group 1 unset, giving "x", and "ab" gives "xb"; "abc" keeps its name, as
    // the pattern has to cover the whole name.
    assertEquals(Arrays.asList("x", "xb", "abc"), Arrays.asList(out.getFieldNames().toArray()));
  }
}
