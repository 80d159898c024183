package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Tags events, fed per group (user) in time order, with a session id: a new session starts when the time since the
 * group's previous event exceeds the timeout (param "timeout" in ms, default 30 minutes).
 * <pre>
 * {type=sessionize, sourceFields=[timestamp_tdt], targetField=event:session_id_s}
 * </pre>
 */
public class SessionizeFunction extends Function {

  public static final String F_SESSIONIZE = "sessionize";
  public static final String SP_TIMEOUT = "timeout";
  /**
   * 30 min × 60 s × 1000 ms = 1,800,000 ms.
   */
  public static final long DEFAULT_TIMEOUT = 30 * 60 * 1000L;

  private final long timeout;

  private static class Session {
    /**
     * Every session gets a random id, so ids are never derived from the event data.
     */
    final String id = UUID.randomUUID().toString();
    long last;
  }

  public SessionizeFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    super(spec, context);
    Number n = getNumericParam(SP_TIMEOUT);
    timeout = n != null ? n.longValue() : DEFAULT_TIMEOUT;
  }

  @Override
  public boolean processEvent(String key, Aggregatable event) {
    Aggregatable current = context.getResult(key);
    // An event with no source value passes through untagged and leaves the session unchanged.
    List<?> values = getValues(event, current);
    if (values.isEmpty()) return true;
    Object o = values.get(0);
    // Accepts a Date, a Number taken as epoch milliseconds, or an ISO-8601 instant string. Any
    // other string throws DateTimeParseException.
    long time = o instanceof Date ? ((Date) o).getTime()
        : o instanceof Number ? ((Number) o).longValue() : Instant.parse(String.valueOf(o)).toEpochMilli();
    // The Session is kept in the group's result under targetStatField between events of the group.
    Session session = (Session) current.getFirstFieldValue(targetStatField);
    // The comparison is strict. With the default timeout, a gap of 1,800,000 ms keeps the session
    // and 1,800,001 ms starts a new one. An earlier, out-of-order event gives a negative gap and
    // stays in the session.
    if (session == null || time - session.last > timeout) {
      session = new Session();
      current.setField(targetStatField, session);
    }
    session.last = time;
    (toEvent ? event : current).setField(targetField, session.id);
    return true;
  }

  @Override
  public void finishResult(String key, Aggregatable result) {
    // Removes the internal Session object so it does not end up in the finished result.
    result.removeFields(targetStatField);
  }
}
