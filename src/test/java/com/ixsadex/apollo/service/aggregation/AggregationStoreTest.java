/*
 * Starts the components with the when-ready binding under a random namespace and waits until
 * AggregationStore holds the sessionize aggregation. It then checks the stored ZooKeeper JSON
 * field by field and shows that a later init keeps an edit rather than overwriting it with the
 * seeded value. stop() in the finally block removes the namespace's data.
 */
package com.ixsadex.apollo.service.aggregation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.service.TestWebService;

import java.util.Properties;
import java.util.UUID;

import org.junit.Test;

import shaded.org.codehaus.jackson.JsonNode;
import shaded.org.codehaus.jackson.map.ObjectMapper;

public class AggregationStoreTest {

  @Test
  public void startupSeedsSessionizeOnceAndKeepsEdits() throws Exception {
    // The random namespace keeps this run's ZooKeeper nodes apart from other runs.
    TestWebService service = TestWebService.start("test-aggregation-store-" + UUID.randomUUID(), new Properties(), true);
    ObjectMapper mapper = service.injector.getInstance(ObjectMapper.class);
    CuratorComponent curator = service.injector.getInstance(CuratorComponent.class);
    try {
      AggregationStore store = service.injector.getInstance(AggregationStore.class);
      ItemReadStore.ItemAndVersion<AggregationType> seeded = ItemReadStore.ItemAndVersion.absent();
      // Polls up to 100 times with a 100 ms sleep, about ten seconds in all, and stops as soon as
      // the item is present.
      for (int i = 0; i < 100 && !seeded.isPresent(); i++) {
        Thread.sleep(100);
        seeded = store.getItem(AggregationStore.SESSIONIZE);
      }
      // The seeded item must equal a freshly built createSessionization(), field for field.
      assertEquals(AggregationStore.createSessionization(), seeded.get());

      // Reading the raw node checks the JSON field names and values as stored, not only the
      // deserialized object.
      JsonNode json = mapper.readTree(curator.get().getData().forPath("/aggregations/sessionize"));
      assertEquals("[\"user_id_s\"]", json.get("groupingFields").toString());
      assertEquals("timestamp_tdt asc", json.get("sort").asText());
      assertEquals("[* TO NOW]", json.get("timeRange").asText());
      assertEquals("aggr_default", json.get("outputPipeline").asText());
      assertEquals("special", json.get("aggregator").asText());
      assertFalse(json.get("sourceRemove").asBoolean());
      assertEquals("event:session_id_s", json.get("aggregates").get(0).get("targetField").asText());
      assertEquals("script", json.get("aggregates").get(1).get("type").asText());
      assertEquals("$.discardResult(key);", json.get("params").get("finishScript").asText());

      // After sort is set to null and written back, the store is initialised again. If init
      // reseeded unconditionally, sort would come back as "timestamp_tdt asc".
      AggregationType edited = seeded.get();
      edited.sort = null;
      store.putItem(AggregationStore.SESSIONIZE, edited);
      store.init(curator);
      assertNull(store.getItem(AggregationStore.SESSIONIZE).get().sort);
    } finally {
      service.stop();
    }
  }
}
