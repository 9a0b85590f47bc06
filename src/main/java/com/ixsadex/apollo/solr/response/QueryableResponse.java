package com.ixsadex.apollo.solr.response;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;

public abstract class QueryableResponse extends AbstractResponse {

  protected final JXPathContext jxPathContext;

  public QueryableResponse(JXPathContext jxPathContext) {
    this.jxPathContext = jxPathContext;
    // In lenient mode, getValue returns null for a path that does not exist instead of throwing.
    // query() depends on this to report absent.
    this.jxPathContext.setLenient(true); // be flexible with the response structure for now
  }

  /* query returns optional to be flexible */
  public Optional<Object> query(String q) {
    Object o = jxPathContext.getValue(q);
    return Optional.fromNullable(o);
  }

  /**
   * Each matched value is converted with toString(), so numeric group values come back as strings.
   */
  public List<String> iterate(String xpath) {
    Iterator<Object> iterator = jxPathContext.iterate(xpath);
    List<String> list = new ArrayList<>();
    while (iterator.hasNext())
      list.add(iterator.next().toString());
    return list;
  }

  public List<Object> matches(String xpath) {
    return jxPathContext.selectNodes(xpath);
  }

  /** The value as an XPath string literal, quoted so that any quote it holds stays part of it. */
  protected static String xpathLiteral(String value) {
    String s = String.valueOf(value);
    if (s.indexOf('"') < 0) return "\"" + s + "\"";
    if (s.indexOf('\'') < 0) return "'" + s + "'";
    return "concat(\"" + s.replace("\"", "\",'\"',\"") + "\")";
  }
}
