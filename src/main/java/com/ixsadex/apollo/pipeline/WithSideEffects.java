package com.ixsadex.apollo.pipeline;

/**
 * Marks stages that act outside the pipeline; in simulate mode they pass messages through
 * unchanged.
 */
public interface WithSideEffects {
}
