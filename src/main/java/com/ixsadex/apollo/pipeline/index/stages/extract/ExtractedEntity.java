package com.ixsadex.apollo.pipeline.index.stages.extract;

/**
 * A piece of text found by an extraction stage, with its entity type and its start and end
 * (inclusive) offsets in the field value.
 */
public class ExtractedEntity {
    private final String text;
    private final String entityType;
    private final int startIndex;
    /**
     * endIndex is inclusive. For example, "cat" at the start of a value has start 0 and end 2, so
     * the length is end - start + 1.
     */
    private final int endIndex;

    public ExtractedEntity(String text, String entityType, int startIndex, int endIndex) {
        this.text = text;
        this.entityType = entityType;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public String getText() {
        return text;
    }

    public String getEntityType() {
        return entityType;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
