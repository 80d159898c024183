/*
 * Turns a document's raw content into text and metadata fields with Tika's auto-detecting parser,
 * and can split embedded files off as extra documents. process converts the content to bytes,
 * optionally skips images, and parses with an EmbeddedExtractor installed in the parse context. It
 * then writes the parent followed by the children the extractor collected. addParsed fills parents
 * and children in the same way.
 */
package com.ixsadex.apollo.pipeline.index.stages.parse;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineCollector;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.config.parse.TikaParsingConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.EmbeddedContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Parses a document's raw content with Apache Tika: the text goes to the body field, each Tika
 * metadata name becomes a field, and "parsing" / "parsing_time" record the outcome and the time
 * taken (ms). Documents without raw content pass through unchanged.
 */
@Stage
public class TikaParsingStage extends IndexStage<TikaParsingConfig> {
  public static final String PARSING = "parsing";
  public static final String PARSING_TIME = "parsing_time";
  public static final String PARSING_ERROR = "parsing_error";

  /**
   * Created on first use; volatile makes the instance visible to other threads, while two first
   * calls at once may each build one and keep the later.
   */
  private volatile AutoDetectParser parser;

  private AutoDetectParser parser() {
    if (parser == null) {
      parser = new AutoDetectParser();
    }
    return parser;
  }

  @Override
  public void process(PipelineDocument doc, PipelineContext context, TikaParsingConfig config,
                      PipelineCollector<PipelineDocument> collector, StageCallback<PipelineDocument> callback) throws Exception {
    Object content = doc.getFirstFieldValue(config.getSourceField());
    if (content == null) {
      collector.write(doc);
      return;
    }
    // Byte arrays are used as they are; anything else is turned to text and encoded as UTF-8, so
    // the string "é" becomes two bytes.
    byte[] bytes = content instanceof byte[] ? (byte[]) content : content.toString().getBytes(StandardCharsets.UTF_8);
    // Done before parsing, so the content is gone even when parsing then fails or the document is
    // a skipped image.
    if (!config.isAddOriginalContent()) {
      doc.removeFields(config.getSourceField());
    }
    List<PipelineDocument> children = new ArrayList<PipelineDocument>();
    long start = System.currentTimeMillis();
    try (TikaInputStream stream = TikaInputStream.get(bytes)) {
      Metadata metadata = new Metadata();
      // With images excluded, an image document is written on unparsed and gets no "parsing" field
      // at all.
      if (config.isIncludeImages() || !isImage(stream, metadata)) {
        ParseContext parseContext = new ParseContext();
        parseContext.set(EmbeddedDocumentExtractor.class, new EmbeddedExtractor(doc, config, parseContext, children));
        // -1 lifts the handler's character limit, so long texts are not cut off.
        BodyContentHandler handler = new BodyContentHandler(-1);
        parser().parse(stream, handler, metadata, parseContext);
        addParsed(doc, config, handler, metadata, start);
      }
    } catch (Exception e) {
      if (!config.isAddFailedDocs()) {
        throw e;
      }
      doc.setField(PARSING, "failed");
      doc.setField(PARSING_ERROR, String.valueOf(e.getMessage()));
      doc.setField(PARSING_TIME, System.currentTimeMillis() - start);
    }
    collector.write(doc);
    for (PipelineDocument child : children) {
      collector.write(child);
    }
  }

  private boolean isImage(TikaInputStream stream, Metadata metadata) throws IOException {
    // Only the top-level media type is compared, e.g. "image/png" gives "image"; TikaInputStream
    // lets the detector read ahead and reset, so parsing still starts at the first byte.
    return "image".equals(parser().getDetector().detect(stream, metadata).getType());
  }

  private static void addParsed(PipelineDocument doc, TikaParsingConfig config, ContentHandler text, Metadata metadata, long start) {
    // addField appends, so a name with several values, or one already on the document, ends up
    // multi-valued.
    for (String name : metadata.names()) {
      for (String value : metadata.getValues(name)) {
        doc.addField(name, value);
      }
    }
    // setField replaces any earlier body value, and the text is trimmed of surrounding whitespace.
    doc.setField(config.getBodyField(), text.toString().trim());
    doc.setField(PARSING, "success");
    doc.setField(PARSING_TIME, System.currentTimeMillis() - start);
  }

  @Override
  public Class<TikaParsingConfig> getStageConfigClass() {
    return TikaParsingConfig.class;
  }

  /**
   * Parses embedded files into the parent's text (flattenCompound) or into child documents
   * "parentId#n"; images are skipped unless includeImages.
   */
  private class EmbeddedExtractor implements EmbeddedDocumentExtractor {
    private final PipelineDocument parent;
    private final TikaParsingConfig config;
    private final ParseContext parseContext;
    private final List<PipelineDocument> children;

    EmbeddedExtractor(PipelineDocument parent, TikaParsingConfig config, ParseContext parseContext,
                      List<PipelineDocument> children) {
      this.parent = parent;
      this.config = config;
      this.parseContext = parseContext;
      this.children = children;
    }

    @Override
    public boolean shouldParseEmbedded(Metadata metadata) {
      return true;
    }

    @Override
    public void parseEmbedded(InputStream in, ContentHandler handler, Metadata metadata, boolean outputHtml)
      throws SAXException, IOException {
      long start = System.currentTimeMillis();
      TikaInputStream stream = TikaInputStream.get(in);
      // An embedded image is dropped without trace: no child and no text.
      if (!config.isIncludeImages() && isImage(stream, metadata)) {
        return;
      }
      try {
        if (config.isFlattenCompound()) {
          // EmbeddedContentHandler drops the nested document's start and end events, so its text
          // joins the parent's handler as part of one body.
          parser().parse(stream, new EmbeddedContentHandler(new BodyContentHandler(handler)), metadata, parseContext);
        } else {
          // Numbered by list size and added before parsing, so a file nested inside the first
          // child "doc#0" becomes "doc#1"; both point to the top-level document, since parent
          // never changes. A child whose parse throws stays in the list without parsed fields.
          PipelineDocument child = new PipelineDocument(parent.getId() + "#" + children.size());
          children.add(child);
          BodyContentHandler text = new BodyContentHandler(-1);
          parser().parse(stream, text, metadata, parseContext);
          child.addField(config.getParentIdField(), parent.getId());
          addParsed(child, config, text, metadata, start);
        }
      } catch (TikaException e) {
        // The interface allows only SAXException and IOException, so Tika's own exception is
        // wrapped.
        throw new IOException(e);
      }
    }
  }
}
