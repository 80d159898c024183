/*
 * Configures and runs a map-only local Hadoop job. run fills a JobConf from the arguments and
 * system properties, lets PipelineProcessorWrapper prepare it, and submits it. Each map task reads
 * the conf back in configure, then map sends every JSON line through the pipeline processor.
 */
package com.ixsadex.hadoop.example;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.PipelineDocumentUtils;
import com.ixsadex.hadoop.pipeline.PipelineHelper;
import com.ixsadex.hadoop.pipeline.PipelineProcessor;
import com.ixsadex.hadoop.pipeline.PipelineProcessorWrapper;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * Example Hadoop job (local mode): sends each line of the input, a JSON record such as
 * {"id":"1","field_title":"a"}, through an index pipeline and writes "id TAB document-as-JSON".
 * Arguments: input output [pipeline.json]; -Dpipeline.renameUnknown=true also renames unmapped fields.
 */
public class PipelineExampleJob {
  public static final String RENAME_UNKNOWN = "pipeline.renameUnknown";

  public static void main(String[] args) throws Exception {
    System.exit(run(args) ? 0 : 1);
  }

  /** The driver: sets up the job, lets the wrapper put pipeline.uri into the cache, runs it. */
  public static boolean run(String[] args) throws Exception {
    JobConf conf = new JobConf(PipelineExampleJob.class);
    conf.setJobName("pipeline-example");
    conf.set("mapreduce.framework.name", "local");
    conf.set("fs.defaultFS", "file:///");
    // Boolean.getBoolean reads the JVM system property, so a -D flag on the driver becomes a conf
    // value the tasks can read.
    conf.setBoolean(RENAME_UNKNOWN, Boolean.getBoolean(RENAME_UNKNOWN));
    conf.set("solr.zkhost", System.getProperty("solr.zkhost", "127.0.0.1:9983"));
    // Without a third argument pipeline.uri stays unset; args[0] and args[1] are always read
    // below.
    if (args.length > 2) {
      conf.set("pipeline.uri", args[2]);
    }
    conf.setMapperClass(PipelineMapper.class);
    // With no reducers, mapper output goes straight to the output path.
    conf.setNumReduceTasks(0);
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);
    FileInputFormat.setInputPaths(conf, new Path(args[0]));
    FileOutputFormat.setOutputPath(conf, new Path(args[1]));
    // This must come before runJob, because the job is submitted with the conf as it stands at
    // that point.
    new PipelineProcessorWrapper().init(conf);
    return JobClient.runJob(conf).isSuccessful();
  }

  public static class PipelineMapper extends MapReduceBase implements Mapper<LongWritable, Text, Text, Text> {
    private final ObjectMapper json = new ObjectMapper();
    private final PipelineProcessorWrapper wrapper = new PipelineProcessorWrapper();

    @Override
    public void configure(JobConf job) {
      // This is a static flag, so it applies to everything in the task JVM that reads
      // PipelineHelper.renameUnknown.
      PipelineHelper.renameUnknown = job.getBoolean(RENAME_UNKNOWN, false);
      wrapper.configure(job);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void map(LongWritable offset, Text line, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {
      PipelineDocument doc = PipelineProcessor.toPipelineDocument(json.readValue(line.toString(), Map.class));
      // Called before processing so the stages already see the fields it adds.
      wrapper.addFusionRequiredFields(doc);
      // One line can yield zero or several documents, each keyed by its own id; a kept id "1"
      // gives key 1.
      for (PipelineDocument out : wrapper.getProcessor().processDocument(doc)) {
        output.collect(new Text(out.getId()), new Text(json.writeValueAsString(PipelineDocumentUtils.toMap(out))));
      }
    }
  }
}
