package com.ixsadex.apollo.component;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import shaded.org.apache.solr.client.solrj.SolrClient;
import shaded.org.apache.solr.client.solrj.SolrServerException;
import shaded.org.apache.solr.common.SolrInputDocument;

/**
 * Buffers documents for one collection and sends them in one update with commitWithin, when the buffer is full and
 * at least every second. The SolrJ client stays open on close: it is not its own.
 */
public class BufferingSolrServer implements Closeable {
  private static final int BUFFER_SIZE = 100;

  private final SolrClient server;
  private final List<SolrInputDocument> docs = new ArrayList<>();
  /** The smallest commitWithin of the buffered documents. */
  private int commitWithin;
  private final ScheduledExecutorService flusher =
      Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true).setNameFormat("solr-buffer-%d").build());

  public BufferingSolrServer(SolrClient server) {
    this.server = server;
    // Fixed delay: the next run starts 1 s after the previous one ends, so runs never overlap.
    flusher.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        try {
          // Caught so the schedule goes on; an exception escaping run() would cancel all later
          // runs.
          flush();
        } catch (Exception e) {
          // not to a logger: this server may be sending the application's logs
          e.printStackTrace();
        }
      }
    }, 1, 1, TimeUnit.SECONDS);
  }

  public synchronized void add(SolrInputDocument doc, int commitWithin) throws SolrServerException, IOException {
    if (docs.isEmpty() || commitWithin < this.commitWithin) {
      this.commitWithin = commitWithin;
    }
    docs.add(doc);
    // A full buffer is sent in the caller's thread, and its errors reach the caller.
    if (docs.size() >= BUFFER_SIZE) {
      flush();
    }
  }

  private synchronized void flush() throws SolrServerException, IOException {
    if (!docs.isEmpty()) {
      List<SolrInputDocument> batch = new ArrayList<>(docs);
      docs.clear();
      server.add(batch, commitWithin);
    }
  }

  @Override
  public void close() throws IOException {
    // Stops the scheduled runs; the last flush runs in the caller's thread. Being synchronized, it
    // cannot interleave with a run still in progress.
    flusher.shutdown();
    try {
      flush();
    } catch (SolrServerException e) {
      throw new IOException(e);
    }
  }
}
