/*
 * Keeps aggregation types as Jackson-serialized items under the ZooKeeper path "/aggregations".
 * When the application is ready, init stores the Curator client and registers the built-in
 * "sessionize" type. It registers that type only if no item with that id exists yet, so a stored
 * definition is never overwritten. createSessionization builds that default. It groups signals by
 * user_id_s, sorts them ascending by timestamp, and covers every signal type and all time. Its two
 * functions run in list order: sessionize writes event:session_id_s, and then a script emits each
 * event.
 */
package com.ixsadex.apollo.service.aggregation;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.component.ItemStoreException;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * Manages the aggregation types, backed by ZooKeeper
 */
@AutoBindSingleton
@Singleton
public class AggregationStore extends ItemStore<AggregationType> {

    private static final Logger LOG = LoggerFactory.getLogger(AggregationStore.class);
    /**
     * This is the id of the default aggregation type and the key it is stored under.
     */
    public static final String SESSIONIZE = "sessionize";

    @Inject
    public AggregationStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
        super(curator, metricRegistry, "/aggregations", ItemReaders.newJacksonReader(mapper, AggregationType.class), ItemWriters.newJacksonWriter(mapper, AggregationType.class));
    }

    /**
     * WhenReady marks this as the step run once startup is ready; the client field is set before
     * register reads or writes the store.
     */
    @Override
    @WhenReady
    public void init(CuratorComponent curator) {
        curatorFramework = curator.get();
        // Set up default sessionization
        register(createSessionization());
    }

    private void register(AggregationType aggregationType) {
        final ItemReadStore.ItemAndVersion<AggregationType> item = getItem(aggregationType.id);
        // An existing item wins, so a sessionize definition already in ZooKeeper keeps any edits
        // made to it.
        if (item.isPresent())
            return;
        try {
            putItem(aggregationType.id, aggregationType);
        } catch (ItemStoreException ise) {
            LOG.warn("Failed to register '" + aggregationType.id + "'", ise);
        }
    }

    public static AggregationType createSessionization() {
        final List<FunctionSpec> funcs = new ArrayList<FunctionSpec>();
        // Mark the current session
        FunctionSpec function = new FunctionSpec(
                /* name= */ "sessionize",
                /* inputs= */ Collections.singletonList("timestamp_tdt"),
                /* output= */ "event:session_id_s",
                /* params= */ null);
        funcs.add(function);
        // emit sessionized raw events
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("aggregateScript", "/* emit sessionized raw events: */\n$.emit(key, event);");
        // This script step has no inputs and no output field.
        function = new FunctionSpec(
                /* name= */ "script",
                /* inputs= */ Collections.<String>emptyList(),
                /* output= */ null,
                /* params= */ params);
        funcs.add(function);
        // Drop internal session aggregate at end:
        params = new HashMap<String, Object>();
        // The variable now holds a new map that becomes the aggregation type's own params. The
        // script function keeps the earlier map, so the two never share entries.
        params.put("finishScript", "$.discardResult(key);");
        // Null signal types and a null select query mean all signals. The special aggregator is
        // used with catch-up on, source removal off and no rollup.
        return new AggregationType.AggregationTypeBuilder()
                .setId(SESSIONIZE)
                .setGroupingFields(Arrays.asList("user_id_s"))
                .setSignalTypes(null) // any
                .setSelectQuery(null) // all
                .setSort("timestamp_tdt asc") // sessionize needs signals in time order
                .setTimeRange("[* TO NOW]") // all signals
                .setOutputPipeline("aggr_default")
                .setOutputCollection(null) // not needed
                .setRollupPipeline(null) // not rolling up
                .setRollupAggregator(null)
                .setAggregator("special")
                .setSourceRemove(false)
                .setSourceCatchup(true)
                .setOutputRollup(false)
                .setAggregates(funcs)
                .setParams(params)
                .build();
    }
}
