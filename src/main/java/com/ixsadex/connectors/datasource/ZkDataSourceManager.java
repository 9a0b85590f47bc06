/*
 * Manages data sources on top of a DataSourceStore: it reads and filters them by collection,
 * writes and deletes them, fires a DataSourceEvent to the registered listeners after each change,
 * and keeps each data source's links in LinkManager. The constructor registers two listeners: one
 * logs every event, and one refreshes the store's cache when an event reports OK status, so
 * successful add, update and remove calls end with a cache rebuild. Store failures are reported to
 * listeners with EXCEPTION status and rethrown wrapped in a plain Exception. Removal also resets
 * the deleted data source's job schedule through a REST client with retries.
 */
package com.ixsadex.connectors.datasource;

import com.google.common.base.Strings;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.models.DataSource;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkDataSourceManager extends DataSourceManager {
  private static final Logger LOG = LoggerFactory.getLogger(ZkDataSourceManager.class);

  private final DataSourceStore store;
  private LinkManager linkManager;
  /**
   * Listeners run in registration order, so the logging listener sees each event before the cache
   * refresh runs.
   */
  private final List<DataSourceListener> listeners = new ArrayList<>();

  private final ClientFactory clientFactory;

  @Inject
  public ZkDataSourceManager(DataSourceStore dataSourceStore, LinkManager linkManager,
                             ClientFactory clientFactory) {
    this.store = dataSourceStore;
    this.linkManager = linkManager;
    this.clientFactory = clientFactory;

    addListener(new DataSourceListener() {
      @Override
      public void processEvent(DataSourceEvent e) {
        String msg = getClass().getSimpleName() + ": " + e.getType() + " " + e.getStatus();
        if (e.getMessage() != null) {
          msg += " msg='" + e.getMessage() + "'";
        }
        if (e.getDataSource() != null) {
          DataSource ds = e.getDataSource();
          msg += " " + ds.getConnector() + "/" + ds.getType() + " id " + ds.getId();
        }
        LOG.info(msg);
      }
    });

    addListener(event -> {
      // Status is compared as a string, so only events whose status text matches OK trigger a
      // refresh; EXCEPTION events leave the cache as it is.
      if (DataSourceEvent.Status.OK.toString().equals(event.getStatus())) {
        try {
          dataSourceStore.refreshCache();
        } catch (Exception e) {
          // A failed refresh is logged and swallowed so it doesn't fail the write that fired the
          // event.
          LOG.warn("Failed to refresh cached datasources.", e);
        }
      }
    });
  }

  @Override
  public List<DataSource> getDataSources() throws Exception {
    try {
      return store.getItems();
    } catch (ItemStoreException e) {
      throw new Exception(e);
    }
  }
  
  @Override
  public DataSource doGetDataSource(String dsId) throws Exception {
    try {
      ItemReadStore.ItemAndVersion<DataSource> item = store.getItem(dsId);
      // An unknown id yields null rather than an exception.
      if (!item.isPresent()) {
        return null;
      }
      return item.get();
    } catch (ItemStoreException e) {
      throw new Exception(e);
    }
  }
  
  @Override
  public List<String> listDataSources(String collection) throws Exception {
    try {
      List<DataSource> dss = store.getItems();
      List<String> res = new LinkedList<>();
      for (DataSource d : dss) {
        // A null collection matches every data source, so all ids are returned.
        if (collection != null && !collection.equals(d.getCollection())) {
            continue;
        }
        res.add(d.getId());
      }
      return res;
    } catch (ItemStoreException e) {
      throw new Exception(e);
    }
  }
  
  @Override
  public List<DataSource> getDataSources(String collection) throws Exception {
    // A null collection returns every data source, the same rule listDataSources applies.
    if (collection == null) {
      return getDataSources();
    }
    try {
      List<DataSource> dss = store.getItems();
      List<DataSource> res = new LinkedList<>();
      for (DataSource d : dss) {
        if (collection.equals(d.getCollection())) {
          res.add(d);
        }
      }
      return res;
    } catch (ItemStoreException e) {
      throw new Exception(e);
    }
  }
  
  @Override
  public boolean doAddDataSource(DataSource ds) throws Exception {
    try {
      // Presence is checked before the put, so the method returns true only when the id wasn't
      // already stored.
      boolean res = store.hasItem(ds.getId());
      store.putItem(ds.getId(), ds);
      fireListeners(DataSourceEvent.Type.ADD, DataSourceEvent.Status.OK, null, ds);
      // Links are set after the store write and the OK event, so a ConnectorException from
      // setDataSourceLinks reaches the caller after the data source is stored and the cache
      // refresh has been triggered.
      setDataSourceLinks(ds);

      return !res;
    } catch (ItemStoreException e) {
      fireListeners(DataSourceEvent.Type.ADD, DataSourceEvent.Status.EXCEPTION, e.toString(), ds);
      throw new Exception (e);
    }
  }
  
  @Override
  public boolean removeDataSource(String dsId) throws Exception {
    try {
      DataSource ds = getDataSource(dsId);
      // An unknown id returns false without firing any event.
      if (ds == null) {
        return false;
      }
      store.deleteItem(dsId);

        // The event carries the data source read before deletion, because it can no longer be
        // loaded once deleted.
        fireListeners(new DataSourceEvent(
                DataSourceEvent.Type.REMOVE.toString(),
                DataSourceEvent.Status.OK.toString(),
                ds)
        );

        removeDataSourceLinks(ds);
        // Schedule reset failures are only logged, so a successful delete still returns true.
        removeDataSourceSchedule(ds);

      return true;
    } catch (ItemStoreException e) {
      // No data source is passed with this event, so the id goes into the message instead.
      fireListeners(DataSourceEvent.Type.REMOVE, DataSourceEvent.Status.EXCEPTION, "id=" +
                    dsId + ", EXCEPTION=" + e.toString(), null);
      throw new Exception (e);
    }
  }
  
  @Override
  public boolean doUpdateDataSource(DataSource ds) throws Exception {
    try {
      boolean res = store.hasItem(ds.getId());
      if (!res) {
        // An id not yet stored is handled as an add through addDataSource, and that call's result
        // is returned as is.
        return addDataSource(ds);
      }
      store.putItem(ds.getId(), ds, -1, false);
      fireListeners(new DataSourceEvent(
              DataSourceEvent.Type.UPDATE.toString(),
              DataSourceEvent.Status.OK.toString(),
              ds)
      );
      setDataSourceLinks(ds);

      // res is always true here, because the missing-id case returned earlier.
      return res;
    } catch (ItemStoreException e) {
      fireListeners(DataSourceEvent.Type.UPDATE, DataSourceEvent.Status.EXCEPTION, e.toString(), ds);
      throw new Exception(e);
    }
  }
  
  @Override
  public List<String> removeDataSources(String collection) throws Exception {
    try {
      List<DataSource> dss = store.getItems();
      List<String> res = new ArrayList<>();
      for (DataSource d : dss) {
        if (collection != null && !collection.equals(d.getCollection())) {
            continue;
        }
        // removeDataSource wraps store failures in a plain Exception, which the ItemStoreException
        // catch below doesn't match, so that catch covers only the getItems call. Each id is added
        // to the result whatever removeDataSource returns.
        removeDataSource(d.getId());
        res.add(d.getId());
      }
      return res;
    } catch (ItemStoreException e) {
      fireListeners(DataSourceEvent.Type.REMOVE, DataSourceEvent.Status.EXCEPTION, "collection="  + collection +
                    ", EXCEPTION=" + e.toString(), null);
      throw new Exception(e);
    }
  }
  
  @Override
  public void addListener(DataSourceListener listener) {
    listeners.add(listener);
  }
  
  @Override
  public void removeListener(DataSourceListener listener) {
    listeners.remove(listener);
  }
  
  @Override
  public void fireListeners(DataSourceEvent e) {
    for (DataSourceListener cl : listeners) {
      cl.processEvent(e);
    }
  }

  private void setDataSourceLinks(DataSource dataSource) throws Exception {
    // set up links
    FusionResource dataSourceResource = FusionResource.datasource(dataSource.getId());
    FusionResource indexPipelineResource =
      FusionResource.indexPipeline(dataSource.getPipeline());
    List<Link> linkList = new ArrayList<>();
    Link dataSourceIndexPipelineLink =
      Link.create(dataSourceResource, indexPipelineResource, LinkType.DependsOn);
    linkList.add(dataSourceIndexPipelineLink);
    // For a data source with pipeline "p", an empty parser id and collection "c", the list ends
    // with a DependsOn link to index pipeline p and a RelatesTo link to collection c.
    if (!Strings.isNullOrEmpty(dataSource.getParserId())) {
      // only create a link if there is a parser id
      // link parser to datasource
      FusionResource parserResource = FusionResource.parser(dataSource.getParserId());
      Link dataSourceParserLink =
        Link.create(dataSourceResource, parserResource, LinkType.DependsOn);
      linkList.add(dataSourceParserLink);
    }
    String collectionID = dataSource.getCollection();
    if (StringUtils.isNotEmpty(collectionID)) {
      // set collection link
      FusionResource collectionResource = FusionResource.collection(collectionID);
      linkList.add(
              Link.create(dataSourceResource, collectionResource, LinkType.RelatesTo));
    }

    // File upload data sources must carry a fileId property naming their blob; without it the
    // method throws before any links are replaced.
    if (dataSource.getConnector().equals("lucid.fileupload")) {
      // get the blob id from the properties
      String blobId = (String)dataSource.getProperty("fileId", null);
      if (Strings.isNullOrEmpty(blobId)) {
          throw new ConnectorException("No blob id for data source: "+dataSource.getId());
      }
      FusionResource blobResource = FusionResource.blob(blobId);
      Link dataSourceBlobLink =
              Link.create(dataSourceResource, blobResource, LinkType.DependsOn);
      linkList.add(dataSourceBlobLink);
    }
    // The whole list is built first and handed over in this single call for the data source
    // resource.
    linkManager.replaceLinks(dataSourceResource, linkList);
  }

  private void removeDataSourceLinks(DataSource dataSource) {
    FusionResource dataSourceResource = FusionResource.datasource(dataSource.getId());
    // Removes the links attached to the data source's resource, and the count is only used for the
    // log line.
    int removedLinks = linkManager.unlink(dataSourceResource);
    LOG.info("Delete {} links for data source {}", removedLinks, dataSource.getId());
  }

  private void removeDataSourceSchedule(DataSource dataSource) {
    try {
      String dataSourceResource = FusionResource.datasource(dataSource.getId()).getSimpleName();
      // The job config is reset by the simple name of the data source's resource, with retries
      // handled by the client factory.
      clientFactory.executeWithRetries(JobClientResource.class, client -> client.resetJobConfig(dataSourceResource));
    } catch (RESTError restError) {
      LOG.warn("Could not reset datasource schedule after deleting datasource '" + dataSource.getId() + "'", restError);
    }
  }
}
