package com.ixsadex.hadoop.example;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example job in local mode with a pipeline.uri: the driver puts the pipeline file into the
 * distributed cache, the mapper reads it back, builds the pipeline from it (Tika, field mapping;
 * "solr-index" skipped) and writes the processed records.
 */
public class PipelineExampleJobTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void pipelineFromTheDistributedCacheProcessesTheRecords() throws Exception {
    File records = tmp.newFile("records.json");
    // Record 1 exercises the field_ rename rule. Record 2 gives raw HTML for Tika to turn into
    // plain text.
    Files.write(records.toPath(), ("{\"id\":\"1\",\"field_title\":\"a\"}\n"
      + "{\"id\":\"2\",\"_raw_content_\":\"<html><body><p>Hello <b>world</b></p></body></html>\"}\n").getBytes(StandardCharsets.UTF_8));
    File pipeline = tmp.newFile("pipeline.json");
    // The regex source /field_(.*)/ with target field_$1_s turns field_title into field_title_s.
    // Tika's text goes to "body", which is mapped to body_t.
    Files.write(pipeline.toPath(), ("{\"pipeline\":{\"id\":\"example-test\"},\"stages\":[{\"type\":\"tika-parsing\"},"
      + "{\"type\":\"field-mapping\",\"rules\":[{\"source\":\"/field_(.*)/\",\"target\":\"field_$1_s\"},"
      + "{\"source\":\"body\",\"target\":\"body_t\"}]},{\"type\":\"solr-index\"}]}").getBytes(StandardCharsets.UTF_8));
    File out = new File(tmp.getRoot(), "out");

    assertTrue(PipelineExampleJob.run(new String[]{records.getPath(), out.getPath(), pipeline.getPath()}));
    // The job's output is read from part-00000.
    String output = new String(Files.readAllBytes(new File(out, "part-00000").toPath()), StandardCharsets.UTF_8);
    assertTrue(output, output.contains("\"field_title_s\":\"a\""));
    // Tika drops the markup, so "<p>Hello <b>world</b></p>" becomes "Hello world".
    assertTrue(output, output.contains("\"body_t\":\"Hello world\""));
  }
}
