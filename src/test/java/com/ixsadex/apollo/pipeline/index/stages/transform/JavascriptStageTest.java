/*
 * Runs the javascript stage, built with StageTests.stage, on a document holding n_i = 1. The tests
 * pin down how a script's value becomes output. A function or a bare statement list may change the
 * document, an array yields several documents, and null drops the document. A value that is not a
 * document passes the input on. The tests also check that a false condition skips the script and
 * that a non-boolean condition or a syntax error fails the run.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import static com.ixsadex.apollo.pipeline.index.stages.StageTests.rootCause;
import static com.ixsadex.apollo.pipeline.index.stages.StageTests.run;
import static com.ixsadex.apollo.pipeline.index.stages.StageTests.stage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.List;

import org.junit.Test;

public class JavascriptStageTest {
  /**
   * The condition is optional and goes straight into the stage map beside the script.
   */
  private static List<PipelineDocument> script(String script, String condition) throws Exception {
    return run(new PipelineDocument("1").addField("n_i", 1), stage("type", "javascript", "script", script, "condition", condition));
  }

  @Test
  public void functionChangesTheDocument() throws Exception {
    List<PipelineDocument> out = script("function(doc){ doc.addField('a_s','b'); return doc; }", null);
    assertEquals(1, out.size());
    assertEquals("b", out.get(0).getFirstFieldValue("a_s"));
  }

  @Test
  public void scriptReturnShapes() throws Exception {
    assertEquals("b", script("doc.addField('a_s','b'); doc;", null).get(0).getFirstFieldValue("a_s"));
    // The second array element is a plain object with id and fields, which becomes a new document.
    List<PipelineDocument> two = script("function(doc){ return [doc, {id:'2', fields:[{name:'x_s', value:'y'}]}]; }", null);
    assertEquals(2, two.size());
    assertEquals("1", two.get(0).getId());
    assertEquals("y", two.get(1).getFirstFieldValue("x_s"));
    assertEquals(0, script("function(doc){ return null; }", null).size());
    // A script whose value is undefined, and one yielding an object that is not a document, both
    // leave the input document as the single result.
    assertEquals(1, script("var x = 1;", null).size());
    assertEquals("1", script("({a: 1})", null).get(0).getId());
  }

  @Test
  public void falseConditionPassesTheDocumentUnchanged() throws Exception {
    List<PipelineDocument> out = script("function(doc){ doc.addField('a_s','b'); return doc; }", "doc.getFirstFieldValue('n_i') == 2");
    assertEquals(1, out.size());
    assertNull(out.get(0).getFirstFieldValue("a_s"));
  }

  @Test
  public void conditionThatIsNoBooleanAndBrokenScriptFail() throws Exception {
    // Each row is script, condition and expected error text; the second script lacks its closing
    // brace.
    String[][] scriptsAndErrors = {{"doc;", "'yes'", "is String when should be boolean"}, {"function(doc){ return doc", null, "ScriptException"}};
    for (String[] s : scriptsAndErrors) {
      try {
        script(s[0], s[1]);
        fail();
      } catch (RuntimeException e) {
        // The expected text may sit in the immediate cause rather than the innermost one, so
        // either is accepted.
        assertTrue(rootCause(e), rootCause(e).contains(s[2]) || e.getCause().toString().contains(s[2]));
      }
    }
  }
}
