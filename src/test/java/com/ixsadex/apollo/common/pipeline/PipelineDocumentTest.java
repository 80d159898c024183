/*
 * Round-trips a document with a repeated field, an annotation and a command through the shared
 * ObjectMapper, checking both the JSON shape and the values read back.
 */
package com.ixsadex.apollo.common.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import shaded.org.codehaus.jackson.map.ObjectMapper;
import shaded.org.codehaus.jackson.node.ObjectNode;

public class PipelineDocumentTest {
  @Test
  public void jsonHasFieldsAndCommandsAsArraysAndReadsBack() throws Exception {
    ObjectMapper mapper = ObjectMapperFactory.create();
    // Two values under one name become two entries in the fields array. So fields[1] is the second
    // "a", and the annotation sits on fields[0].
    PipelineDocument doc = new PipelineDocument("1").addField("a", "x").addField("a", 2);
    doc.getFields("a").get(0).addAnnotation(new Annotation("person", 0, 0, null));
    doc.addCommands(Collections.singletonList(new PipelineDocument.Command("commit", null)));

    ObjectNode json = mapper.valueToTree(doc);
    assertEquals("a", json.get("fields").get(1).get("name").getTextValue());
    assertEquals("person", json.get("fields").get(0).get("annotations").get(0).get("type").getTextValue());
    assertEquals("commit", json.get("commands").get(0).get("name").getTextValue());

    PipelineDocument back = mapper.readValue(json, PipelineDocument.class);
    assertEquals("1", back.getId());
    assertEquals(Arrays.<Object>asList("x", 2), back.getFieldValues("a"));
    assertEquals(1, back.getFirstField("a").getAnnotations().size());
    // An unknown field name yields null, not an empty list.
    assertNull(back.getFieldValues("b"));
  }
}
