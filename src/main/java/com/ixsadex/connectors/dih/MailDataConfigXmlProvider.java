/*
 * Builds a dataConfig element holding one document named items, with one imap_entity entity for
 * MailEntityProcessor whose user, password, host and folders come from the data source properties.
 */
package com.ixsadex.connectors.dih;

import com.ixsadex.connectors.models.DataSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builder for data config xml required by the mail data source importer.
 */
public class MailDataConfigXmlProvider implements DIHDataConfigXmlProvider{

  @Override
  public Element getDataConfigElement(Document doc, DataSource ds) {
    Element dataConfigElement = doc.createElement("dataConfig");

    Element documentElement = doc.createElement("document");
    documentElement.setAttribute("name", "items");

    Element entityElement = doc.createElement("entity");
    entityElement.setAttribute("name", "imap_entity");
    entityElement.setAttribute("processor", "MailEntityProcessor");

    // get params from ds properties
    entityElement.setAttribute("user", ds.getString("username"));
    entityElement.setAttribute("password", ds.getString("password"));
    entityElement.setAttribute("host", ds.getString("host"));
    entityElement.setAttribute("folders", ds.getString("folders"));

    // always uses the secure imaps protocol
    entityElement.setAttribute("protocol", "imaps");

    // batch_size defaults to 100 when unset and is written as text, e.g. "100".
    entityElement.setAttribute("batchSize", ""+ds.getInt("batch_size", 100));
    // fetch_mails_since is copied as the raw string, with no parsing or default applied here.
    entityElement.setAttribute("fetchMailsSince", ds.getString(MailDataSourceType.FETCH_MAILS_SINCE));

    documentElement.appendChild(entityElement);

    dataConfigElement.appendChild(documentElement);

    return dataConfigElement;
  }
}
