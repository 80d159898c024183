/*
 * Tests how Hadoop tasks get a document pipeline. PipelineProcessorWrapper.configure builds a
 * default pipeline unless pipeline.uri names a file in the task's distributed cache.
 * PipelineProcessor can also be built straight from JSON. Each test sends the same three-field
 * record through a processor and checks the resulting field names and values.
 */
package com.ixsadex.hadoop.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.mapred.JobConf;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PipelineProcessorTest {
  /**
   * The rename flag is static, so it is reset before and after each test to keep one test's
   * setting out of the others.
   */
  @Before
  @After
  public void reset() {
    PipelineHelper.renameUnknown = false;
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static PipelineDocument record() {
    // A LinkedHashMap keeps the insertion order that the field-name assertions rely on. id does
    // not show up among the output field names.
    Map<String, Object> record = new LinkedHashMap<String, Object>();
    record.put("id", "1");
    record.put("field_title", "a");
    record.put("author", Arrays.asList("b", "c"));
    return PipelineProcessor.toPipelineDocument(record);
  }

  @Test
  public void wrapperDefaultPipelineRenamesPrefixedFieldsAndWithRenameUnknownTheRest() {
    JobConf conf = new JobConf();
    PipelineProcessorWrapper wrapper = new PipelineProcessorWrapper();
    wrapper.configure(conf);
    PipelineDocument out = wrapper.getProcessor().processDocument(record()).get(0);
    // With the flag off, field_title gains the _s suffix and author keeps its name.
    assertEquals(Arrays.asList("field_title_s", "author"), Arrays.asList(out.getFieldNames().toArray()));

    PipelineHelper.renameUnknown = true;
    wrapper = new PipelineProcessorWrapper();
    wrapper.configure(conf);
    out = wrapper.getProcessor().processDocument(record()).get(0);
    // With the flag on, the unprefixed author is renamed to author_ss and keeps both list values.
    assertEquals(Arrays.asList("field_title_s", "author_ss"), Arrays.asList(out.getFieldNames().toArray()));
    assertEquals(Arrays.<Object>asList("b", "c"), out.getFieldValues("author_ss"));
  }

  @Test
  public void processorFromJsonRunsTheNamedStagesAndRejectsUnknownTypes() throws Exception {
    new PipelineProcessorWrapper().configure(new JobConf());
    PipelineProcessor processor = PipelineProcessor.createProcessorFromConfig("{\"pipeline\":{\"id\":\"json-test\"},\"stages\":["
      + "{\"type\":\"field-mapping\",\"id\":\"fm\",\"rules\":[{\"source\":\"author\",\"target\":\"writer_ss\"}]},"
      + "{\"type\":\"solr-index\"}]}");
    // Only the field-mapping stage is built, and the solr-index entry is left out of the pipeline.
    assertEquals(1, processor.getPipeline().getStages().size());
    assertEquals(Arrays.<Object>asList("b", "c"), processor.processDocument(record()).get(0).getFieldValues("writer_ss"));

    try {
      PipelineProcessor.createProcessorFromConfig("{\"pipeline\":{\"id\":\"x\"},\"stages\":[{\"type\":\"nope\"}]}");
      fail();
    } catch (RuntimeException e) {
      // An unknown stage type fails during building with a RuntimeException whose message ends
      // with that type.
      assertTrue(e.getMessage(), e.getMessage().endsWith("stage class type nope not found"));
    }
    // A pipeline given as an array instead of an object fails verification, and the call returns
    // null.
    assertNull(PipelineProcessor.verifyPipelineConfiguration("{\"pipeline\":[],\"stages\":[]}"));
  }

  @Test
  public void wrapperWithoutPipelineUriUsesTheDefaultPipelineAfterOneWithIt() throws Exception {
    File file = tmp.newFile("pipeline.json");
    Files.write(file.toPath(), "{\"pipeline\":{\"id\":\"from-file\"},\"stages\":[{\"type\":\"field-mapping\"}]}"
      .getBytes(StandardCharsets.UTF_8));
    JobConf withFile = new JobConf();
    withFile.set("pipeline.uri", file.getPath());
    PipelineProcessorWrapper first = new PipelineProcessorWrapper();
    first.init(withFile);
    DistributedCache.setLocalFiles(withFile, file.getPath()); // what the task's cache holds
    first.configure(withFile);
    // The wrapper set up with pipeline.uri builds its pipeline from the file held in the cache.
    assertEquals("from-file", first.getProcessor().getPipeline().getId());

    PipelineProcessorWrapper second = new PipelineProcessorWrapper();
    second.configure(new JobConf());
    // A later wrapper without pipeline.uri does not reuse the file-based pipeline and falls back
    // to the default id.
    assertEquals(PipelineProcessor.DEFAULT_PIPELINE_ID, second.getProcessor().getPipeline().getId());
  }
}
