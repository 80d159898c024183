/*
 * JSON-mapped pipeline definition: an optional id plus an ordered list of stage configs. The id
 * field itself is ignored by Jackson and written through getId, which answers null when absent.
 * The stage list is an unmodifiable view of the list passed in, not a copy, and a null list
 * becomes empty.
 */
package com.ixsadex.apollo.pipeline;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class Pipeline {
    @JsonIgnore
    public final Optional<String> id;

    public final List<StageConfig> stages;

    @JsonCreator
    public Pipeline(@JsonProperty("id") String id, @JsonProperty("stages") List<? extends StageConfig> stages) {
        // The id may be absent: getId() then answers null, and route naming calls get() and fails on it.
        this.id = Optional.fromNullable(id);
        if (stages != null) {
            this.stages = Collections.unmodifiableList(stages);
        } else {
            this.stages = Collections.emptyList();
        }
    }

    public Pipeline(String id) {
        this(id, new ArrayList<StageConfig>());
    }

    public Pipeline newId(String id) {
        // Shares this pipeline's stage list with the new instance.
        return new Pipeline(id, stages);
    }

    @JsonProperty("id")
    public String getId() {
        return id.orNull();
    }

    public List<StageConfig> getStages() {
        return stages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Pipeline pipeline = (Pipeline) o;

        // Two pipelines without ids compare equal here when their stage lists are equal.
        if (!id.equals(pipeline.id)) return false;
        if (!stages.equals(pipeline.stages)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + stages.hashCode();
        return result;
    }

}
