package com.ixsadex.connectors.dih;

import com.ixsadex.connectors.models.DataSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the dataConfig element of a DIH configuration for a data source.
 */
public interface DIHDataConfigXmlProvider {

  /**
   * The element should be created from doc, because DOM rejects appending a node owned by a
   * different document.
   */
  public Element getDataConfigElement(Document doc, DataSource ds);
}
