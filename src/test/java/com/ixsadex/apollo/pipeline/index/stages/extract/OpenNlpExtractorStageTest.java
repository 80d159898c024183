/*
 * Trains tiny OpenNLP sentence, tokenizer and person-name models in memory from the same generated
 * sentences and stores them as blobs. It then runs the open-nlp-extractor stage with them. The
 * stage config names the three models by their blob names, so each test varies only the person
 * model. The trained model must find both names in a two-sentence text and annotate their spans.
 * An unknown model name must make the run throw, with that name in the innermost cause. The blobs
 * are removed after the class.
 */
package com.ixsadex.apollo.pipeline.index.stages.extract;

import static com.ixsadex.apollo.pipeline.index.stages.StageTests.json;
import static com.ixsadex.apollo.pipeline.index.stages.StageTests.putBlob;
import static com.ixsadex.apollo.pipeline.index.stages.StageTests.rootCause;
import static com.ixsadex.apollo.pipeline.index.stages.StageTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.stages.StageTests;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opennlp.tools.util.model.BaseModel;
import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.namefind.NameSampleDataStream;
import opennlp.tools.namefind.TokenNameFinderFactory;
import opennlp.tools.sentdetect.SentenceDetectorFactory;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceSampleStream;
import opennlp.tools.tokenize.TokenSampleStream;
import opennlp.tools.tokenize.TokenizerFactory;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.util.ObjectStream;
import opennlp.tools.util.PlainTextByLineStream;
import opennlp.tools.util.TrainingParameters;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OpenNlpExtractorStageTest {
  /**
   * Blob names returned by putBlob in trainModels; they stay null until it runs, so every test
   * depends on the class setup.
   */
  private static String sentences, tokens, persons;

  private static ObjectStream<String> lines(StringBuilder text) throws Exception {
    byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
    // The stream gets a factory rather than one open stream, so it can reopen the same captured
    // bytes whenever training rereads the samples.
    return new PlainTextByLineStream(() -> new ByteArrayInputStream(bytes), StandardCharsets.UTF_8);
  }

  private static String put(String name, BaseModel model) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The model's serialized bytes are exactly what the blob then holds for the stage to load by
    // name.
    model.serialize(out);
    return putBlob(name, out.toByteArray());
  }

  /** Tiny sentence, token and person models trained on "<name> <tail>" sentences. */
  @BeforeClass
  public static void trainModels() throws Exception {
    // Five names times four tails give twenty samples. Each builder holds the same sentences in
    // the format its trainer reads: plain lines; lines where <SPLIT> marks the final period as a
    // separate token; and lines with the name wrapped in person tags and every token spaced apart.
    StringBuilder sent = new StringBuilder(), tok = new StringBuilder(), ner = new StringBuilder();
    for (String name : Arrays.asList("John Smith", "Mary Jones", "Peter Brown", "Anna White", "Paul Green")) {
      for (String tail : Arrays.asList("works at Acme Inc. in town", "lives in Paris", "wrote a new book", "likes tea")) {
        sent.append(name).append(' ').append(tail).append(".\n");
        tok.append(name).append(' ').append(tail).append("<SPLIT>.\n");
        ner.append("<START:person> ").append(name).append(" <END> ").append(tail).append(" .\n");
      }
    }
    TrainingParameters params = TrainingParameters.defaultParams();
    // A cutoff of 0 keeps features that occur only a few times in this small corpus, and 50
    // iterations keep training quick.
    params.put(TrainingParameters.CUTOFF_PARAM, 0);
    params.put(TrainingParameters.ITERATIONS_PARAM, 50);
    sentences = put("en-sent.bin", SentenceDetectorME.train("en", new SentenceSampleStream(lines(sent)),
      new SentenceDetectorFactory("en", true, null, null), params));
    tokens = put("en-token.bin", TokenizerME.train(new TokenSampleStream(lines(tok)), new TokenizerFactory("en", null, false, null), params));
    persons = put("en-ner-person.bin", NameFinderME.train("en", "person", new NameSampleDataStream(lines(ner)), params,
      new TokenNameFinderFactory()));
  }

  @AfterClass
  public static void deleteModels() throws Exception {
    StageTests.deleteBlobs();
  }

  private static String stage(String personModel) {
    // entityTypeMap maps the type "person" to the model's blob name, and that type is what appears
    // on the annotations checked below.
    return json("{'type':'open-nlp-extractor','rules':[{'source':['body'],'target':'people_ss','entityTypeMap':{'person':'"
      + personModel + "'},'sentenceModelLocation':'" + sentences + "','tokenizerModelLocation':'" + tokens + "'}]}");
  }

  @Test
  public void trainedPersonModelFindsAndAnnotatesNames() throws Exception {
    PipelineDocument doc = new PipelineDocument("1").addField("body", "John Smith works at Acme. Mary Jones lives in Paris.");
    doc = run(doc, stage(persons)).get(0);
    assertEquals(Arrays.<Object>asList("John Smith", "Mary Jones"), doc.getFieldValues("people_ss"));
    List<String> annotations = new ArrayList<String>();
    for (Annotation a : doc.getFirstField("body").getAnnotations()) {
      annotations.add(a.getType() + " " + a.getStart() + "-" + a.getEnd());
    }
    // The first name takes characters 0 to 9 (ten characters, end inclusive); the second starts
    // after "works at Acme. " at 26 and ends at 35.
    assertEquals(Arrays.asList("person 0-9", "person 26-35"), annotations);
  }

  @Test
  public void missingModelFailsTheDocument() throws Exception {
    try {
      run(new PipelineDocument("1").addField("body", "John Smith works at Acme."), stage("no-such-model.bin"));
      fail();
    } catch (RuntimeException e) {
      // The root cause is also the assertion message, so a failure shows what actually went wrong.
      assertTrue(rootCause(e), rootCause(e).contains("no-such-model.bin"));
    }
  }
}
