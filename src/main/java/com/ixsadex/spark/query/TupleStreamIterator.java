/*
 * Adapts a Solr TupleStream to a one-pass Iterator of field maps. hasNext opens the stream on
 * first use, reads one tuple ahead and holds it until next or nextTuple takes it. The EOF tuple,
 * an error tuple or an IOException closes the stream, and the closed flag makes later closes and
 * hasNext calls no-ops.
 */
package com.ixsadex.spark.query;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.solr.client.solrj.io.Tuple;
import org.apache.solr.client.solrj.io.stream.StreamContext;
import org.apache.solr.client.solrj.io.stream.TupleStream;

/**
 * Reads the tuples of a Solr TupleStream (opened on first use, closed at its EOF tuple) as maps
 * of field values.
 */
public class TupleStreamIterator implements Iterator<Map<Object, Object>>, Iterable<Map<Object, Object>> {

  protected final TupleStream stream;
  /**
   * Read-ahead slot; non-null means hasNext has already taken a tuple from the stream that no
   * caller has received yet.
   */
  private Tuple nextTuple;
  private boolean opened = false;
  private boolean closed = false;

  public TupleStreamIterator(TupleStream stream) {
    this(stream, new StreamContext());
  }

  public TupleStreamIterator(TupleStream stream, StreamContext context) {
    this.stream = stream;
    if (context != null) {
      stream.setStreamContext(context);
    }
  }

  @Override
  public Iterator<Map<Object, Object>> iterator() {
    return this;
  }

  @Override
  public boolean hasNext() {
    // Repeated hasNext calls must not read again, or tuples would be skipped.
    if (nextTuple != null) {
      return true;
    }
    if (closed) {
      return false;
    }
    try {
      if (!opened) {
        stream.open();
        opened = true;
      }
      Tuple tuple = stream.read();
      if (tuple.EOF) {
        // An EOF tuple flagged as an exception is turned into an unchecked exception, after the
        // stream is closed.
        if (tuple.EXCEPTION) {
          close();
          throw new RuntimeException("Streaming query failed: " + tuple.getException());
        }
        close();
        return false;
      }
      nextTuple = tuple;
      return true;
    } catch (IOException e) {
      close();
      throw new RuntimeException("Reading the tuple stream failed: " + e, e);
    }
  }

  /** The next tuple's fields. */
  public Map<Object, Object> nextTuple() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    Tuple tuple = nextTuple;
    nextTuple = null;
    return tuple.getFields();
  }

  @Override
  public Map<Object, Object> next() {
    return nextTuple();
  }

  public void close() {
    if (!closed) {
      closed = true;
      try {
        stream.close();
      } catch (IOException ignore) {
        // the stream has nothing more to give
      }
    }
  }
}
