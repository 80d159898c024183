package com.ixsadex.apollo.pipeline.index.stages.extract;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.component.ResourceLoader;
import com.ixsadex.apollo.pipeline.index.config.extract.LookupExtractionConfig;
import com.ixsadex.apollo.pipeline.index.config.extract.LookupExtractionRule;
import com.ixsadex.apollo.pipeline.stages.Stage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.Trie;
import org.apache.commons.collections4.trie.PatriciaTrie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stage that annotates a field with every phrase from the rule's entity lists found in its text,
 * and copies each matched text into the rule's target field.
 */
@Stage
public class LookupExtractorStage extends ExtractionStage<LookupExtractionRule, LookupExtractionConfig> {

    private static final Logger log = LoggerFactory.getLogger(LookupExtractorStage.class);
    private final ResourceLoader loader;

    @Inject
    public LookupExtractorStage(ResourceLoader loader) {
        this.loader = loader;
    }

    /**
     * One trie per rule, built on first use and kept for the life of the stage; a list resource
     * changed later is not reread unless the rule object differs.
     */
    private final LoadingCache<LookupExtractionRule, Trie<String, String>> trieCache = CacheBuilder.newBuilder().build(new CacheLoader<LookupExtractionRule, Trie<String, String>>() {
        @Override
        public Trie<String, String> load(LookupExtractionRule key) throws Exception {
            return loadTrieForRule(key);
        }
    });

    /**
     * A match may begin at a word boundary or at a symbol character, so phrases starting with a
     * symbol such as a currency sign can still be found.
     */
    private static final String NEXT_WORD_SEPARATOR = "\\b|\\p{S}";

    @Override
    protected PipelineDocument processForEachField(PipelineDocument tempDocument, PipelineField field, String fieldName, LookupExtractionRule rule) {
        Trie<String, String> trie;

        try {
            trie = trieCache.get(rule);
        } catch (ExecutionException e) {
            // The cause is rethrown so a failed list load surfaces as the loader's own error
            // rather than the cache wrapper.
            throw new RuntimeException(e.getCause());
        }

        // Assumes the field value is a String; any other type fails the cast here.
        Map<String, List<ExtractedEntity>> entities = extract(trie, (String)field.getValue(), rule.getCaseSensitive(), rule.getEntityTypeMap().keySet(), rule.getAdditionalEntityMap().keySet());

        for (String entityType : entities.keySet()) {
            for (ExtractedEntity entity : entities.get(entityType)) {
                field.addAnnotation(new Annotation(entity.getEntityType(), entity.getStartIndex(), entity.getEndIndex(), null));
                tempDocument.addField(rule.target, entity.getText());
            }
        }

        return tempDocument;

    }

    /**
     * DOTALL has no effect on this pattern since it has no dot; word boundaries are found across
     * newlines regardless.
     */
    private static final Pattern pattern = Pattern.compile(NEXT_WORD_SEPARATOR, Pattern.DOTALL);
    /**
     * Takes the input text and compares it to the defined lists of entities.
     *
     * It avoids using regex when the phrases are certain to be wrong and uses a trie to reduce
     * how much text must be considered to narrow down entity matches.
     *
     * The text to extract is broken into parts at word breaks and symbols; from each break every possible
     * phrase is tried until no entity in the trie starts with it, then it continues with the next break.
     *
     * @param trie used to match on entity types
     * @param text to compare to the lists
     */
    private Map<String, List<ExtractedEntity>> extract(Trie<String, String> trie, String text,
                                                       Boolean caseSensitive, Set<String> entityTypes,
                                                       Set<String> additionalTypes) {

        // Make a map to hold the entities. There should be one entry for each entity type defined via
        // a list. The last thing to do is add the additional entity types.
        Map<String, List<ExtractedEntity>> extractedEntities = new HashMap<String, List<ExtractedEntity>>();
        // Every configured type gets an empty list, so callers see all types even when nothing
        // matched.
        for (String entityType : entityTypes) {
            extractedEntities.put(entityType, new ArrayList<ExtractedEntity>());
        }
        for (String entityType : additionalTypes) {
            if (!extractedEntities.containsKey(entityType)) {
                extractedEntities.put(entityType, new ArrayList<ExtractedEntity>());
            }
        }

        String originalText = text;
        // The trie holds lowercased keys in this mode, so the search text must be lowercased too,
        // while the reported text is cut from originalText to keep its case. This keeps offsets
        // only while lowercasing preserves the string length.
        if (!caseSensitive) {
            text = text.toLowerCase();
        }
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            int i = matcher.start();  // where in the doc to start the branch search
            // The first probe is two characters long, so single-character entities are never
            // looked up from this start.
            int j = i+2;              // how far to extend the branch, sets an initial word length

            // A boundary within the last character of the text cannot start a two-character probe
            // and is skipped.
            if (j <= text.length()) { // make sure that there is more text to read

                // Find the possible branches of text using the defined entities. If there are no
                // branches found, then keep trying from the next word.
                SortedMap<String, String> prefixMap = trie.prefixMap(text.substring(i, j));
                // Extend one character at a time while some trie key still starts with the probe;
                // an empty prefix map means no longer phrase can match from i.
                while (prefixMap != null && !prefixMap.isEmpty() && j <= text.length()) {

                    // Several lengths can match from the same start, so "new york" and "new york
                    // city" may both be reported.
                    if (prefixMap.containsKey(text.substring(i, j))) {
                        // Make sure that this ends on a word boundary. Don't need to match on the
                        // first character because matching always starts with a word boundary.
                        // Assumes that the entity list doesn't have partial words, i.e. "foo|bar". Make
                        // sure that the next character in the text is a space or is punctuation.
                        if (j == text.length() || text.substring(j, j+1).matches("\\s|\\p{Punct}")) {

                            // We've agreed that the branch found is a good entity. Now find the
                            // entity type based on the matched branch.
                            String entityType = trie.get(text.substring(i, j));
                            // A stored type may be one that has no list in the map, for instance
                            // keys added under other names; such hits are dropped.
                            if (entityType != null) {
                                Collection<ExtractedEntity> setOfEntities = extractedEntities.get(entityType);

                                if (setOfEntities != null) {
                                    // There is a match for the current entityType that is being checked.
                                    // Check to make sure that there is enough length to the value. We
                                    // don't want to return one letter because it was a word boundary.
                                    if (j > i + 1) {
                                        // The end index is inclusive: a match of "ab" at i=3, j=5
                                        // is stored as 3 to 4.
                                        ExtractedEntity extractedEntity = new ExtractedEntity(originalText.substring(i,j), entityType, i, j - 1);
                                        setOfEntities.add(extractedEntity);
                                    }
                                }
                            }
                        }
                    }

                    // See if the branch can be extended. There is no way to see if the string is a branch,
                    // so just try and see. This is a condition in the while loop.
                    if (j >= text.length()) {
                        break;
                    }
                    j++;
                    prefixMap = trie.prefixMap(text.substring(i, j));
                }

                // All of the possible branches from the given starting point have been checked, write up
                // the entities realized and start processing from the next word.
            }
        }

        return extractedEntities;
    }

    @Override
    public Class<LookupExtractionConfig> getStageConfigClass() {
        return LookupExtractionConfig.class;
    }

    /**
     * List files are loaded first and additional entities after, so an additional entry overrides
     * a file line with the same key. Later lists override earlier ones the same way.
     */
    private Trie<String, String> loadTrieForRule (LookupExtractionRule rule) throws Exception {
        Trie<String, String> trie = new PatriciaTrie<String>();

        for (Map.Entry<String, List<String>> entity : rule.getEntityTypeMap().entrySet()) {
            for (String location : entity.getValue()) {
                loadList(entity.getKey(), location , trie, rule.getCaseSensitive());
            }
        }

        for (Map.Entry<String, List<String>> entityType : rule.getAdditionalEntityMap().entrySet()) {
            for (String entity : entityType.getValue()) {
                if (rule.getCaseSensitive()) {
                    trie.put(entity, entityType.getKey());
                } else {
                    trie.put(entity.toLowerCase(), entityType.getKey());
                }
            }
        }

        return trie;
    }

    /**
     * Each line is one entity, keyed lowercased when matching is case-insensitive. A missing
     * resource is only logged, leaving its type with no entries.
     */
    private void loadList(String entityType, String location, Trie<String, String> trie, boolean caseSensitive) throws IOException {

        if (loader.exists(location)) {
            InputStream is = loader.get(location);
            log.info("Loading list from location {}", location);
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String s;
            while ((s = br.readLine()) != null) {
                if (caseSensitive) {
                    trie.put(s, entityType);
                } else {
                    trie.put(s.toLowerCase(), entityType);
                }
            }
            // The streams stay open if readLine throws, since closing is not in a finally block.
            br.close();
            is.close();

        } else {
            log.warn("Could not find list resource at: {}", location);
        }
    }
}
