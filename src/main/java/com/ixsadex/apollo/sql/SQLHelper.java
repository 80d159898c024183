package com.ixsadex.apollo.sql;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.Request;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.dbcp2.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches one pooled data source per descriptor, created on first request and shared for the life
 * of the singleton.
 */
@Singleton
public class SQLHelper {
  private static transient Logger log = LoggerFactory.getLogger(SQLHelper.class);

  public static final String ROWS_RETRIEVED_KEY = "rows_retrieved";

  /**
   * The cache has no size limit or expiry, so pools for every descriptor seen stay open.
   */
  LoadingCache<DataSourceDescriptor, BasicDataSource> dataSourceCache = CacheBuilder.newBuilder()
          .build(new CacheLoader<DataSourceDescriptor, BasicDataSource>() {
            @Override
            public BasicDataSource load(DataSourceDescriptor key) throws Exception {
              BasicDataSource result = new BasicDataSource();
              result.setDriverClassName(key.getDriver());
              result.setUsername(key.getUsername());
              result.setPassword(key.getPassword());
              result.setUrl(key.getConnection());
              return result;
            }
          });
  @Inject
  public SQLHelper() {

  }

  public void addDataSource(DataSourceDescriptor dsd, BasicDataSource ds) {
    // Replaces any pool already cached for the same descriptor and closes the replaced one.
    BasicDataSource previous = dataSourceCache.getIfPresent(dsd);
    dataSourceCache.put(dsd, ds);
    if (previous != null && previous != ds) {
      try {
        previous.close();
      } catch (SQLException e) {
        log.warn("Error closing the replaced data source", e);
      }
    }
  }

  /**
   * Obtain a database Connection
   *
   * @param dsd the descriptor of the data source
   * @return the JDBC connection or null if no data source is available.
   */
  public Connection getConnection(DataSourceDescriptor dsd) throws ExecutionException, SQLException {
    Connection result = null;
    // The loader never returns null, so a missing source surfaces as ExecutionException rather
    // than a null result.
    BasicDataSource ds = dataSourceCache.get(dsd);
    if (ds != null) {
      result = ds.getConnection();
    }
    return result;
  }

  /**
   * Bind the Request data to the given PreparedStatement
   *
   * @param stmt The PreparedStatement
   * @param keys The keys in order that will be bound as parameters to the prepared statement.  Each key is looked up as a Request parameter, then as a Request header, then in the context
   * @param context The PipelineContext for this pipeline, used to find the value if it is not in the Request
   * @param reqRsp The query request to inspect for params
   *
   * @throws SQLException if a key cannot be resolved
   */
  public void bindStatement(final PreparedStatement stmt, List<String> keys, PipelineContext context, QueryRequestAndResponse reqRsp) throws SQLException {
    if (stmt != null && keys != null) {

      // JDBC parameter indexes start at 1, and the index only advances when a value was bound.
      int i = 1;
      for (String key : keys) {
        // Lookup order is request parameter, then header, then context; the first non-null value
        // wins.
        Object param = reqRsp.request.getFirstParam(key);
        if (param == null) {//not in the request, grab from everything else we can...
          param = reqRsp.request.headers.getFirst(key);
          if (param == null) {
            param = context.getProperty(key);
          }
        }
        if (param != null) {//found it somewhere
          stmt.setObject(i, param);
          i++;
        } else {
          // Any unresolved key aborts binding, leaving earlier parameters already set on the
          // statement.
          throw new SQLException("Unable to bind PreparedStatement variables: " + i + " key: " + key);
        }
      }
    }
  }

  /**
   * Bind context or data values to the PreparedStatement, in order.
   *
   * @param stmt The statement
   * @param keys The ordered keys to bind
   * @param context The {@link PipelineContext} for this pipeline
   * @param doc The document being processed in the pipeline
   *
   * @throws SQLException if a key cannot be resolved
   */
  public void bindStatement(final PreparedStatement stmt, List<String> keys, PipelineContext context, PipelineDocument doc) throws SQLException {
    if (stmt != null && keys != null) {

      int i = 1;
      for (String key : keys) {
        // Here the context is consulted before the document, the reverse of the request variant's
        // last-resort use of the context.
        Object param = context.getProperty(key);
        if (param == null) {//not in the context, try the document
          param = doc.getFirstFieldValue(key);
        }
        if (param != null) {//found it somewhere
          stmt.setObject(i, param);
          i++;
        } else {
          throw new SQLException("Unable to bind PreparedStatement variables: " + i + " key: " + key);
        }
      }
    }
  }

  /**
   *
   * @param stmt The statement to set the max rows on
   * @param rows The max rows; -1 leaves the statement unchanged
   * @throws SQLException
   */
  public void setRows(Statement stmt, int rows) throws SQLException {
    // -1 is the sentinel for leaving the driver default; 0 is passed through and the driver treats
    // it as no limit.
    if (rows != -1) {
      stmt.setMaxRows(rows);
    }
  }

  public void setFetchSize(Statement stmt, int size) throws SQLException {
    if (size != -1) {
      stmt.setFetchSize(size);
    }
  }

  /**
   *
   * @param rs The results to read
   * @return One less than the number of rows that were read, -1 if none
   * @param pre The prefix to attach to any meta data for the query
   * @param context The {@link PipelineContext} to write to
   * @throws SQLException
   */
  public long addResultsToContext(ResultSet rs, String pre, PipelineContext context) throws SQLException {
    // Starts at -1 and adds one per row, so three rows return 2 and an empty or null set returns
    // -1.
    long result = -1;
    if (rs != null) {
      ResultSetMetaData metaData = rs.getMetaData();
      int count = metaData.getColumnCount();
      while (rs.next()) {
        for (int j = 1; j <= count; j++) {
          Object object = rs.getObject(j);
          if (object != null) {
            // Names use the driver's 1-based row number, e.g. prefix "p", column "id", row 2 gives
            // "p_id_2"; null columns are skipped.
            context.setProperty(constructPropertyName(pre, metaData.getColumnName(j), rs.getRow()), object);
          }
        }
        result++;
      }
    }
    return result;
  }

  /**
   * Add the contents of the {@link ResultSet} to the given {@link Request}.
   *
   * @return One less than the number of rows that were read, -1 if none
   * @throws SQLException
   */
  public long addResultsToRequest(ResultSet rs, String pre, Request request) throws SQLException {
    long result = -1;
    if (rs != null) {
      ResultSetMetaData metaData = rs.getMetaData();
      while (rs.next()) {
        int count = metaData.getColumnCount();
        for (int j = 1; j <= count; j++) {
          Object object = rs.getObject(j);
          if (object != null) {
            // Values are stored as strings, so the original column types are lost.
            request.addParam(constructPropertyName(pre, metaData.getColumnName(j), rs.getRow()), object.toString());
          }
        }
        result++;
      }
    }
    return result;
  }

  /**
   * Add the contents of the {@link ResultSet} to the given {@link PipelineDocument}.
   *
   * @return One less than the number of rows that were read, -1 if none
   * @throws SQLException
   */
  public long addResultsToRequest(ResultSet rs, String pre, PipelineDocument doc) throws SQLException {
    long result = -1;
    if (rs != null) {
      ResultSetMetaData metaData = rs.getMetaData();
      while (rs.next()) {
        int count = metaData.getColumnCount();
        for (int j = 1; j <= count; j++) {
          Object object = rs.getObject(j);
          if (object != null) {
            doc.addField(constructPropertyName(pre, metaData.getColumnName(j), rs.getRow()), object.toString());
          }
        }
        result++;
      }
    }
    return result;
  }


  private String constructPropertyName(String pre, String colName, int rowId) {
    // A null prefix omits the prefix and its underscore: column "id" row 1 gives "id_1".
    return (pre != null ? pre + "_" : "") + colName + "_" + rowId;
  }
}
