/*
 * Finds named entities in a string field with OpenNLP models and records each one both as an
 * annotation on that field and as a value of the rule's target field. processForEachField hands
 * the field text to extract, which builds a name finder for every configured entity type, plus a
 * tokenizer and a sentence detector, from models supplied by the injected cache. It then splits
 * the text into sentences, tokenizes each sentence and runs each finder over the tokens.
 * Token-based name spans are converted back to character offsets in the whole text.
 */
package com.ixsadex.apollo.pipeline.index.stages.extract;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.index.config.extract.OpenNlpExtractorConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.sentdetect.SentenceDetector;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.tokenize.Tokenizer;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.util.Span;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stage
public class OpenNlpExtractorStage extends ExtractionStage<OpenNlpExtractorConfig.OpenNlpExtractorRule, OpenNlpExtractorConfig> {
    private static final Logger log = LoggerFactory.getLogger(OpenNlpExtractorStage.class);
    private final OpenNlpModelCache modelSupplier;

    @Inject
    public OpenNlpExtractorStage(OpenNlpModelCache modelSupplier) {
        this.modelSupplier = modelSupplier;
    }

    /**
     * New finder, tokenizer and detector objects are built on every call; only the models come
     * from the cache. A model that fails to load is rethrown unchecked, which stops processing of
     * the field.
     */
    private Map<String, List<ExtractedEntity>> extract(String text, OpenNlpExtractorConfig.OpenNlpExtractorRule rule) {

        Map<String, List<ExtractedEntity>> entities = new HashMap<>();
        Map<String, NameFinderME> finders = new HashMap<>();
        Tokenizer tokenizer;
        SentenceDetector sentenceDetector;
        try {
            for (String entityType : rule.getEntityTypeMap().keySet()) {
                entities.put(entityType, new ArrayList<ExtractedEntity>());
                finders.put(entityType, new NameFinderME(modelSupplier.getTokenNameFinderModel(rule.getEntityTypeMap().get(entityType))));
            }
            tokenizer = new TokenizerME(modelSupplier.getTokenizerModel(rule.getTokenizerModelLocation()));
            sentenceDetector = new SentenceDetectorME(modelSupplier.getSentenceModel(rule.getSentenceModelLocation()));
        }catch (OpenNlpModelCache.OpenNlpModelException e) {
            throw new RuntimeException(e);
        }

        // Sentence spans are character ranges in text, so offsets found inside a sentence are
        // shifted by sentenceSpan.getStart() to become document offsets.
        Span[] sentences = sentenceDetector.sentPosDetect(text);
        for (Span sentenceSpan : sentences) {
            String sentence = sentenceSpan.getCoveredText(text).toString();
            Span[] tokenSpans = tokenizer.tokenizePos(sentence);

            for (String entity : entities.keySet()) {
                List<ExtractedEntity> names = entities.get(entity);
                NameFinderME nameFinder = finders.get(entity);

                if (nameFinder != null) {
                    Span[] nameSpans = nameFinder.find(Span.spansToStrings(tokenSpans, sentence));

                    for (Span span : nameSpans) {
                        // Name spans index tokens with an exclusive end, so the last token is
                        // getEnd() - 1, and end becomes an inclusive character index. Example:
                        // tokens "John" (0-4) and "Smith" (5-10) with name span [0,2) give start 0
                        // and end 9, so the text is "John Smith"; in a sentence starting at 20 the
                        // entity runs from 20 to 29.
                        int start = tokenSpans[span.getStart()].getStart();
                        int end = tokenSpans[span.getEnd() - 1].getEnd() - 1;

                        ExtractedEntity extractedEntity = new ExtractedEntity(sentence.substring(start, end + 1), entity, sentenceSpan.getStart() + start, sentenceSpan.getStart() + end);
                        names.add(extractedEntity);
                    }
                }
            }
        }

        return entities;
    }

    @Override
    protected PipelineDocument processForEachField(PipelineDocument tempDocument, PipelineField field, String fieldName, OpenNlpExtractorConfig.OpenNlpExtractorRule rule) {
        // The cast requires the field value to be a String; any other type fails here.
        Map<String, List<ExtractedEntity>> entities = extract((String)field.getValue(), rule);

        for (String entityType : entities.keySet()) {
            for (ExtractedEntity entity : entities.get(entityType)) {
                field.addAnnotation(new Annotation(entity.getEntityType(), entity.getStartIndex(), entity.getEndIndex(), null));
                tempDocument.addField(rule.target, entity.getText());
            }
        }

        return tempDocument;
    }

    @Override
    public Class<OpenNlpExtractorConfig> getStageConfigClass() {
        return OpenNlpExtractorConfig.class;
    }
}
