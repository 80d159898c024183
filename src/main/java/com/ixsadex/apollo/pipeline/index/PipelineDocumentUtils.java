/*
 * Converts documents between PipelineDocument, Solr document types and plain maps. In every
 * conversion the key "id" is treated as the document id rather than as an ordinary field. flatten
 * rewrites nested field values (collections, arrays, maps, byte arrays) into dotted field names
 * with scalar values. convertPipelineDocumentToSolr runs flatten before copying fields into a
 * SolrInputDocument.
 */
package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import shaded.org.apache.solr.common.SolrDocument;
import shaded.org.apache.solr.common.SolrInputDocument;
import shaded.org.apache.solr.common.util.Base64;

public class PipelineDocumentUtils {
  /**
   * A null input gives null. Multi-valued entries become one field per value, and "id" keeps only
   * its first value. For example, {id:[7,8], tag:[a,b]} gives id "7" and two tag fields.
   */
  public static PipelineDocument fromSolrDocument(SolrDocument sd) {
    if (sd == null) return null;
    PipelineDocument d = new PipelineDocument();
    boolean idSet = false;
    for (Map.Entry<String, Object> e : sd.entrySet()) {
      Object o = e.getValue();
      Collection<Object> values;
      if (o instanceof Collection) {
        values = (Collection<Object>) o;
      } else {
        values = Collections.singletonList(o);
      }
      
      if (e.getKey().equals("id")) {
        d.setId(String.valueOf(values.iterator().next()));
        idSet = true;
      } else {
        for (Object v : values) {
          d.addField(e.getKey(), v);
        }
      }
    }

    // Guarantees the result always has an id, even when the Solr document had none.
    if (!idSet) {
      d.setId(UUID.randomUUID().toString());
    }
    
    return d;
  }
  
  /**
   * A field with several values becomes a List of those values, and a single-valued field becomes
   * the bare value. For example, tag=[a,b] maps to [a,b], and title=[x] maps to "x".
   */
  public static Map<String, Object> toMap(PipelineDocument doc) {
    HashMap<String, Object> res = new HashMap<String,Object>();
    for (Map.Entry<String, List<PipelineField>> e : doc.getFields().entrySet()) {
      List<PipelineField> values = e.getValue();
      if (values.size() > 1) {
        List<Object> lst = new ArrayList<Object>(values.size());
        for (PipelineField f : values) {
          lst.add(f.getValue());
        }
        res.put(e.getKey(),lst);
      } else {
        res.put(e.getKey(), values.get(0).getValue());
      }
    }
    // Written after the field loop, so a non-null document id overwrites any field that is itself
    // named "id".
    if (doc.getId() != null) {
      res.put("id", doc.getId());      
    }
    return res;
  }
  
  /**
   * A null or empty map yields a fresh, empty document. Keys are compared and stored through
   * toString(). A collection under "id" contributes only its first element.
   */
  public static PipelineDocument fromMap(Map<CharSequence, Object> map) {
    PipelineDocument doc = new PipelineDocument();
    if (map == null || map.isEmpty()) {
      return doc;
    }
    
    for (Map.Entry<CharSequence, Object> e : map.entrySet()) {
      if (e.getKey().toString().equals("id")) {
        if (e.getValue() instanceof Collection) {
          doc.setId(String.valueOf(((Collection<Object>) e.getValue()).iterator().next()));
        } else {
          doc.setId(String.valueOf(e.getValue()));
        }
      } else {
        if (e.getValue() instanceof Collection) {
          for (Object o : ((Collection<Object>) e.getValue())) {
            doc.addField(e.getKey().toString(), o);
          }
        } else {
          doc.addField(e.getKey().toString(), e.getValue());
        }
      }
    }
    
    return doc;
  }
  
  /**
   * Returns the same instance when no field value is nested. Otherwise it returns a new document
   * with the same id, commands and metadata. Null field values are dropped only in that
   * new-document case.
   */
  public static PipelineDocument flatten(PipelineDocument doc) {
    { // See if there's anything to flatten (exit quickly if not)
      boolean shouldFlatten = false;
      
      // Pre-scan so the common case of already flat documents avoids building a copy.
      loop_fields:
      for (Map.Entry<String, List<PipelineField>> e : doc.getFields().entrySet()) {
        for (PipelineField field : e.getValue()) {
          if (field.getValue() != null) {
            if (shouldFlattenValue(field.getValue())) {
              shouldFlatten = true;
              break loop_fields;
            }
          }
        }
      }
      
      if (!shouldFlatten) return doc;
    }
    
    PipelineDocument res = new PipelineDocument(doc.getId());
    res.addCommands(doc.getCommands());
    res.setMetadata(doc.getMetadata());
    for (Map.Entry<String, List<PipelineField>> e : doc.getFields().entrySet()) {
      for (PipelineField field : e.getValue()) {
        if (field.getValue() != null) {
          if (shouldFlattenValue(field.getValue())) {
            // Example: field a holding {b:[1,[2,3]]} becomes a.b.0=1 and a.b.1 with the two values
            // 2 and 3.
            flattenValue(res, field.getName(), field.getValue());
          } else {
            res.addField(field.getName(), field.getValue());            
          }
        }
      }
    }
    return res;
  }
  
  /**
   * A collection or Object[] with no nested element adds every element under the same name as a
   * multi-valued field. If any element is nested, every element gets an indexed name such as
   * name.0 and name.1. Map entries always get name.key.
   */
  private static void flattenValue(PipelineDocument doc, String name, Object value) {
    if (value == null) return;
    
    boolean shouldRecurse = false;
    
    if (value instanceof Collection) {
      Collection<?> col = (Collection<?>) value;
      
      loop_shouldRecurse_collection:
      for (Object o : col) {
        if (shouldFlattenValue(o)) {
          shouldRecurse = true;
          break loop_shouldRecurse_collection;
        }
      }
      
      if (shouldRecurse) {
        Iterator<?> it = col.iterator();
        // The index counter advances together with the iterator, so suffixes follow the
        // collection's iteration order.
        for (int i=0; i<col.size(); i++) {
          Object v = it.next();
          if (shouldFlattenValue(v)) {
            flattenValue(doc, name + "." + i, v);
          } else {
            doc.addField(name + "." + i, v);
          }
        }
      } else {
        for (Object o : col) {
          doc.addField(name, o);
        }
      }
      return;
    }
    if (value instanceof Object[]) {
      Object[] arr = (Object[]) value;
      
      loop_shouldRecurse_array:
      for (Object o : arr) {
        if (shouldFlattenValue(o)) {
          shouldRecurse = true;
          break loop_shouldRecurse_array;
        }
      }
      
      if (shouldRecurse) {
        for (int i=0; i<arr.length; i++) {
          if (shouldFlattenValue(arr[i])) {
            flattenValue(doc, name + "." + i, arr[i]);
          } else {
            doc.addField(name + "." + i, arr[i]);
          }
        }
      } else {
        for (Object o : arr) {
          doc.addField(name, o);
        }
      }
      return;
    }
    if (value instanceof byte[]) {
      byte[] bytes = (byte[]) value;
      // byte[] is not an Object[], so it reaches this branch and is stored as a single Base64
      // string.
      doc.addField(name, Base64.byteArrayToBase64(bytes, 0, bytes.length));
      return;
    }
    if (value instanceof Map) {
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        String key = String.valueOf(e.getKey());
        Object v = e.getValue();
        if (shouldFlattenValue(v)) {
          flattenValue(doc, name + "." + key, v);
        } else {
          doc.addField(name + "." + key, v);
        }
      }
      return;
    }
    
    // Scalars land here, and so do primitive arrays other than byte[], which are added unchanged.
    doc.addField(name, value);
  }

  private static boolean shouldFlattenValue(Object value) {
    if (value == null) return false;
    // isArray() also matches primitive arrays, which is how byte[] gets routed into flattenValue.
    return (value instanceof Collection ||
        value instanceof Map ||
        value.getClass().isArray());
  }

  public static SolrInputDocument convertPipelineDocumentToSolr(PipelineDocument doc) {
    SolrInputDocument solrDoc = new SolrInputDocument();

    // Flattening first means every value copied below is a scalar, a Base64 string or a primitive
    // array.
    doc = PipelineDocumentUtils.flatten(doc);
    for(PipelineField field : doc.getFlattenedFields()) {
      if (field.getValue() == null) // null values are skipped
        continue;

      solrDoc.addField(field.getName(), field.getValue());
    }

    // setField replaces any "id" values copied from fields, so the document id always wins.
    solrDoc.setField("id", doc.getId());
    return solrDoc;
  }

  public static PipelineDocument convertSolrInputDocumentToPipelineDocument(SolrInputDocument solrDoc) {
    PipelineDocument doc;
    // The id comes from the toString() of the "id" field value. All other fields are copied below,
    // and Iterable values are split into one field per element.
    if (solrDoc.containsKey("id")) {
      doc = PipelineDocument.newDocument(solrDoc.getFieldValue("id").toString());
    } else {
      doc = PipelineDocument.newDocument();
    }
    for (String fieldName : solrDoc.getFieldNames()) {
      if (fieldName.equals("id")) // already set above
        continue;

      Object value = solrDoc.get(fieldName);
      if (value instanceof Iterable) {
        for (Object obj : (Iterable)value) {
          doc.addField(fieldName, obj);
        }
      } else {
        doc.addField(fieldName, value);
      }
    }
    return doc;
  }

  /**
   * Checks whether a document carries only commands.
   * @param pipelineDocument the document to check if it's a commands document
   * @return true if the document has no fields and at least one command
   */
  public static boolean isCommandsDocument(PipelineDocument pipelineDocument) {
    return pipelineDocument.getFields().isEmpty() && !pipelineDocument.getCommands().isEmpty();
  }
}
