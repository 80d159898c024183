/*
 * Runs SQLHelper against an in-memory H2 database. Setup creates and fills a people table once.
 * Each test opens a connection through the helper, prepares the shared SELECT, binds its
 * parameters by key, runs it and reads the rows back. Bound values come from the context and from
 * the request or document passed with it. Rows come back as entries named prefix_COLUMN_rowNumber.
 */
package com.ixsadex.apollo.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;

import javax.ws.rs.core.MultivaluedMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class SQLHelperTest {

  static final SQLHelper helper = new SQLHelper();
  /**
   * The keys are bound in list order, so the first key fills name and the second fills id. ORDER
   * BY id fixes the row numbers that the tests assert.
   */
  static final String SELECT = "SELECT id, name FROM people WHERE name = ? OR id = ? ORDER BY id";

  static DataSourceDescriptor descriptor() {
    // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
    // so the table made in setup is still there for every test.
    return new DataSourceDescriptor("org.h2.Driver", "jdbc:h2:mem:sqlhelpertest;DB_CLOSE_DELAY=-1", "sa", "");
  }

  @BeforeClass
  public static void createTable() throws Exception {
    try (Connection c = helper.getConnection(descriptor()); Statement s = c.createStatement()) {
      s.execute("CREATE TABLE people (id INT, name VARCHAR(20))");
      s.execute("INSERT INTO people VALUES (1, 'alice'), (2, 'bob'), (3, 'carol')");
    }
  }

  @Test
  public void bindsFromRequestAndContextAndReadsRowsIntoContext() throws Exception {
    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
    params.add("name", "alice");
    QueryRequestAndResponse reqRsp = QueryRequestAndResponse.newRequest(params, new MultivaluedMapImpl(), "GET");
    PipelineContext context = new PipelineContext();
    context.setProperty("id", 3);

    // an equal descriptor gets the same pool
    try (Connection c = helper.getConnection(descriptor()); PreparedStatement stmt = c.prepareStatement(SELECT)) {
      // Here name=alice comes from the request parameters and id=3 from the context, so the query
      // matches alice and carol.
      helper.bindStatement(stmt, Arrays.asList("name", "id"), context, reqRsp);
      helper.setRows(stmt, 10);
      assertEquals(1, helper.addResultsToContext(stmt.executeQuery(), "p", context));
    }
    // Both tests' getConnection calls pass equal but separate descriptors, and the cache holds a
    // single entry.
    assertEquals(1, helper.dataSourceCache.size());
    // Row 1 is alice with id 1 and row 2 is carol with id 3. Rows count from 1, and the column
    // names come back upper-cased.
    assertEquals(1, context.getProperty("p_ID_1"));
    assertEquals("alice", context.getProperty("p_NAME_1"));
    assertEquals(3, context.getProperty("p_ID_2"));
    assertEquals("carol", context.getProperty("p_NAME_2"));
  }

  @Test
  public void bindsFromContextAndDocumentAndReadsRowsIntoDocument() throws Exception {
    PipelineContext context = new PipelineContext();
    context.setProperty("name", "bob");
    PipelineDocument doc = new PipelineDocument("d1");
    doc.addField("id", 1);

    try (Connection c = helper.getConnection(descriptor()); PreparedStatement stmt = c.prepareStatement(SELECT)) {
      helper.bindStatement(stmt, Arrays.asList("name", "id"), context, doc);
      assertEquals(1, helper.addResultsToRequest(stmt.executeQuery(), "p", doc));
    }
    // Here name=bob comes from the context and id=1 from the document, so row 1 is alice and row 2
    // is bob. The id field reads back from the document as the string "1".
    assertEquals("1", doc.getFirstFieldValue("p_ID_1"));
    assertEquals("bob", doc.getFirstFieldValue("p_NAME_2"));
  }

  @Test
  public void unresolvedKeyRaisesSQLException() throws Exception {
    try (Connection c = helper.getConnection(descriptor()); PreparedStatement stmt = c.prepareStatement(SELECT)) {
      helper.bindStatement(stmt, Collections.singletonList("nowhere"), new PipelineContext(), new PipelineDocument("d1"));
      fail();
    } catch (SQLException e) {
      // For the single unresolved key, the message gives 1 and then the key that neither the
      // context nor the document held.
      assertEquals("Unable to bind PreparedStatement variables: 1 key: nowhere", e.getMessage());
    }
  }
}
