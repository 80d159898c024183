package com.ixsadex.apollo.pipeline;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.spi.DataFormat;

import shaded.org.codehaus.jackson.JsonNode;
import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * Camel data format that writes message bodies as JSON and reads them back as the given class.
 */
public class JacksonCamelDataFormat implements DataFormat {
  private final ObjectMapper mapper;
  private final Class<?> unmarshalType;

  public JacksonCamelDataFormat(ObjectMapper mapper, Class<?> unmarshalType) {
    this.mapper = mapper;
    this.unmarshalType = unmarshalType;
  }

  /**
   * A pipeline exchange is written as the JSON array of the messages it holds.
   */
  @Override
  public void marshal(Exchange exchange, Object graph, OutputStream stream) throws Exception {
    if (graph instanceof AbstractPipelineExchange) {
      AbstractPipelineExchange<?> ours = (AbstractPipelineExchange<?>) graph;
      List<Object> messages = new ArrayList<Object>();
      // This drains the exchange. Only messages not yet read are written, and afterwards the
      // exchange has none left to read.
      while (ours.hasNext()) {
        messages.add(ours.next());
      }
      graph = messages;
    }
    mapper.writeValue(stream, graph);
  }

  /**
   * Reads the list of messages of a JSON array, or of one JSON message.
   */
  @Override
  public Object unmarshal(Exchange exchange, InputStream stream) throws Exception {
    JsonNode json = mapper.readTree(stream);
    List<Object> messages = new ArrayList<Object>();
    // A single JSON object becomes a one-element list, so callers always get a List.
    for (JsonNode message : json.isArray() ? json : Collections.singletonList(json)) {
      // Each element is bound to unmarshalType; one element that does not fit fails the whole
      // batch.
      messages.add(mapper.readValue(message, unmarshalType));
    }
    return messages;
  }
}
