/*
 * Drops document fields whose value appears in an exclusion set, or drops the whole document.
 * process copies the id and metadata into a new document, then checks every field against each
 * filter whose source field matches the field name, ignoring case. Each rule's exclusion set is
 * built by loadExcludesList and cached per rule. A match either leaves the field out or, when the
 * rule asks to skip the document, reports "skip.doc" through the callback and returns null. Fields
 * with no match are copied into the new document, which is returned.
 */
package com.ixsadex.apollo.pipeline.index.stages.filter;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.component.ResourceLoader;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.filter.ExclusionListFilterConfig;
import com.ixsadex.apollo.pipeline.index.config.filter.ExclusionListFilterConfig.ExclusionFilterRule;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.sun.jersey.api.NotFoundException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stage that removes fields whose values match an exclusion list, or skips the whole document
 * when the matching rule asks for it.
 */
@Stage
public class ExclusionListFilterStage extends SimpleIndexStage<ExclusionListFilterConfig> {
    private static final Logger log = LoggerFactory.getLogger(ExclusionListFilterStage.class);
    private final ResourceLoader loader;

    @Inject
    public ExclusionListFilterStage(ResourceLoader loader) {
        this.loader = loader;
    }

    /**
     * No expiry or size limit is set, so each distinct rule's list is read once and kept for the
     * life of the stage. A load failure reaches process as an ExecutionException.
     */
    private final LoadingCache<ExclusionFilterRule, Set<String>> exclusionFilterCache = CacheBuilder.newBuilder().build(new CacheLoader<ExclusionFilterRule, Set<String>>() {
        @Override
        public Set<String> load(ExclusionFilterRule key) throws Exception {
            return loadExcludesList(key);
        }
    });

    @Override
    public PipelineDocument process(PipelineContext context, ExclusionListFilterConfig config, PipelineDocument document, StageCallback<PipelineDocument> callback) {

        // Only the fields that survive the filters are added to this new document, and the
        // incoming document is not changed.
        PipelineDocument tempDocument = new PipelineDocument();
			  tempDocument.setId(document.getId());
				tempDocument.setMetadata(document.getMetadata());

        //Getting list of the fields from the document
        for (String name : document.getFieldNames()) {
            for (PipelineField field: document.getFields(name)) {

                boolean removeField = false;

                //For each filter in the filter list
                for (ExclusionFilterRule rule: config.getFilters()) {

                    //If the exclusion rule source field matches the document field
                    if (rule.getSourceField().equalsIgnoreCase(name)) {

	                  Set<String> excludes;
	                  try {
		                  excludes = exclusionFilterCache.get(rule);
	                  } catch (ExecutionException e) {
		                  throw new RuntimeException(e);
	                  }

	                  // continue moves on to the next rule, so a field with a null value is never
	                  // matched and is always kept.
	                  if (field.getValue() == null) continue;
                      String value = String.valueOf(field.getValue());

			                //If it utilizes regex, convert value
			                if (rule.getRegexPattern() != null) {
				                // With a pattern, value becomes the configured group of the last
				                // match, or stays the raw value if nothing matches. Example:
				                // pattern "id=(\d+)" with group 1 on "id=7 id=9" leaves "9".
				                Matcher matcher = rule.getRegexPattern().getPattern().matcher(value);
				                while (matcher.find()) {
					                value = matcher.group(rule.getRegexPattern().getGroup());
				                }
			                }

                        // Stop the search for exclusion if either we are case sensitive and we find the value in the excludes
                        // or we're not case sensitive and the lowercase version is found.
                        if ((rule.getCaseSensitive() && excludes.contains(value)) || (!rule.getCaseSensitive() && excludes.contains(value.toLowerCase()))) {
                            // The first matching rule decides the field's fate, and break skips
                            // the remaining rules for it.
                            removeField = true;
                            if (rule.getSkipDocument()) {
                                log.debug("Discarding the pipeline document " + document.getId() + "in filter-exclusion-stage: "+ config.getId());
                                // The report is made before returning null, and null stands for
                                // the dropped document instead of an empty one.
                                callback.report(document, "skip.doc", this, context, config);
                                return null;
                            }
                            break;
                        }
                    }
                }
                if (!removeField) {
					tempDocument.addField(field);
				}
            }
        }

        return tempDocument;
    }

    @Override
    public Class<ExclusionListFilterConfig> getStageConfigClass() {
        return ExclusionListFilterConfig.class;
    }

    /**
     * Merges the lines of the location resource with the inline excludeValues into one set. When
     * the rule is case-insensitive, every entry is lowercased so that it matches the lowercased
     * value compared in process.
     */
    private Set<String> loadExcludesList(ExclusionFilterRule rule) throws IOException, NotFoundException {
        Set<String> excludes = new HashSet<>();

        if (rule.getLocation() != null) {

            // A location that is set but missing throws NotFoundException. Through the cache this
            // reaches process as an ExecutionException, which is rethrown as a RuntimeException.
            if (!loader.exists(rule.getLocation())) {
                log.error("Could not locate resource: " + rule.getLocation());
                throw new NotFoundException("Could not locate resource: " + rule.getLocation());
            } else {

                // Try-with-resources closes the reader and the stream even when reading fails.
                try (InputStream is = loader.get(rule.getLocation());
                     BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (rule.getCaseSensitive()) {
                            excludes.add(line);
                        } else {
                            excludes.add(line.toLowerCase());
                        }
                    }
                }
            }
        }

		    //Appending excludeValues from configs to exclude list
                if (rule.getExcludeValues() != null) {
                        List<String> excludeValues = rule.getExcludeValues();
                        for (String excludeValue : excludeValues) {
                                if (rule.getCaseSensitive()) {
                                        excludes.add(excludeValue);
                                } else {
                                        excludes.add(excludeValue.toLowerCase());
                                }
                        }
                }

		    // A rule with no values from either source is rejected here rather than silently
		    // matching nothing. A resource holding a single blank line still yields one
		    // empty-string entry and passes this check.
		    if (excludes.size() == 0) {
				throw new IllegalArgumentException("Nothing in the excludes list. Exclusion values are not defined in the 'excludeValues' list or the exclude blob name in 'location'");
		    }
        return excludes;
    }

}
