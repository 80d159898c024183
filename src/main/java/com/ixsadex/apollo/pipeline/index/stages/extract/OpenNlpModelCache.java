/*
 * Loads OpenNLP models through the resource loader and keeps each one, keyed by model kind and
 * location, for the life of the singleton. The three public getters differ only in the model class
 * and its stream constructor, and all go through get, which turns any load failure into one
 * checked exception.
 */
package com.ixsadex.apollo.pipeline.index.stages.extract;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ResourceLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.tokenize.TokenizerModel;

/**
 * OpenNLP models loaded by location through the resource loader, kept per model kind and location
 * and shared by every stage (models are thread-safe).
 */
@Singleton
public class OpenNlpModelCache {
    private final ResourceLoader loader;
    /**
     * Unbounded and never evicted; values are stored as Object and cast back by get, so the key
     * has to include the kind.
     */
    private final Cache<String, Object> models = CacheBuilder.newBuilder().build();

    @Inject
    public OpenNlpModelCache(ResourceLoader loader) {
        this.loader = loader;
    }

    public TokenNameFinderModel getTokenNameFinderModel(String location) throws OpenNlpModelException {
        return get(TokenNameFinderModel.class, location, TokenNameFinderModel::new);
    }

    public TokenizerModel getTokenizerModel(String location) throws OpenNlpModelException {
        return get(TokenizerModel.class, location, TokenizerModel::new);
    }

    public SentenceModel getSentenceModel(String location) throws OpenNlpModelException {
        return get(SentenceModel.class, location, SentenceModel::new);
    }

    /**
     * Needed because the model constructors throw IOException, which a java.util.function type
     * could not pass on.
     */
    private interface ModelReader<T> {
        T read(InputStream in) throws IOException;
    }

    private <T> T get(Class<T> kind, String location, ModelReader<T> reader) throws OpenNlpModelException {
        try {
            // The key is e.g. "TokenizerModel:models/en-token.bin"; Guava runs the loader once per
            // key and stores nothing when it throws, so a failed load is retried on the next call.
            return kind.cast(models.get(kind.getSimpleName() + ":" + location, () -> {
                if (location == null || !loader.exists(location)) {
                    throw new FileNotFoundException("No resource at " + location);
                }
                try (InputStream in = loader.get(location)) {
                    return reader.read(in);
                }
            }));
        } catch (ExecutionException | UncheckedExecutionException e) {
            // Passes on the cause, such as the FileNotFoundException above or the reader's
            // IOException, rather than the Guava wrapper.
            throw new OpenNlpModelException("Could not load " + kind.getSimpleName() + " from " + location, e.getCause());
        }
    }

    public static class OpenNlpModelException extends Exception {
        public OpenNlpModelException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
