package com.ixsadex.apollo.aggregation;

import java.util.List;
import java.util.Set;

/**
 * A bag of named, multi-valued fields whose values are kept as given: the events and the results
 * of an aggregation.
 */
public interface Aggregatable {
  /**
   * May return null; Function.getValues treats a null list as a field with no values.
   */
  List<Object> getFieldValues(String field);

  Object getFirstFieldValue(String field);

  Aggregatable removeFields(String field);

  /** Replaces all values of the field. */
  Aggregatable setField(String field, Object value);

  /** Appends a value, so the field becomes multi-valued. */
  Aggregatable addField(String field, Object value);

  Aggregatable clear();

  Set<String> getFieldNames();
}
