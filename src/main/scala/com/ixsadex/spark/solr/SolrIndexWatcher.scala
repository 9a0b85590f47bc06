/*
 * Polls Solr on a daemon timer every 20 seconds, starting at construction, and calls a query's
 * listener when that query's document count changes. Listeners and last-seen counts sit in
 * concurrent TrieMaps keyed by WatcherQuery, because the timer thread reads them while callers add
 * and remove entries. The first poll of a query only records a baseline.
 */
package com.ixsadex.spark.solr

import java.util.{Timer, TimerTask}

import com.ixsadex.spark.util.SolrQuerySupport
import org.slf4j.LoggerFactory

import scala.collection.concurrent.TrieMap

class SolrIndexWatcher {

  val logger = LoggerFactory.getLogger(classOf[SolrIndexWatcher])
  val indexListeners = new TrieMap[WatcherQuery, SolrIndexListener]()
  val refreshTime = 20000L
  var collectionCountMap = new TrieMap[WatcherQuery, Long]()

  /**
   * A daemon thread, so the timer does not keep the JVM alive.
   */
  private val timer: Timer = new Timer(this.getClass.toString, true)
  private val timerTask: TimerTask = new TimerTask {
    def run() {
      runWatcher()
    }
  }
  timer.scheduleAtFixedRate(timerTask, 0L, refreshTime)

  private def runWatcher(): Unit = {
    indexListeners.foreach({case (w, l) =>
      try {
      logger.trace("Running watcher: " + w)
      val numFound = getNumDocsFromSolr(w)
      logger.trace("numFound for " + w + " is " + numFound)
      if (collectionCountMap.contains(w)) {
        if (collectionCountMap(w) != numFound) {
          logger.trace("Invoking listener as doc count has changed " + l)
          l.indexChanged(numFound)
          collectionCountMap.put(w, numFound)
        } else {
          //nothing to do
        }
      } else {
        collectionCountMap.put(w, numFound)
      }
      } catch {
        // A failure on one query is logged, and the loop goes on with the remaining queries.
        case e: Exception => logger.error("Watcher poll failed for " + w, e)
      }
    })

  }

  def getNumDocsFromSolr(w: WatcherQuery) : Long = {
    SolrQuerySupport.getNumDocsFromSolr(w.collection, w.zkhost, w.solrQuery)
  }

  def addListener(watcherQuery: WatcherQuery, listener: SolrIndexListener): Unit = {
    logger.info(s"Adding listener $listener for query $watcherQuery")
    indexListeners.put(watcherQuery, listener)
  }

  def removeListener(listener: SolrIndexListener): Unit = {
    logger.info(s"Removing listener: $listener")
    // Removes every query registered to this listener id and drops their counts, so a query that
    // is added again starts with a fresh baseline.
    val watchersToDelete = indexListeners.filter(f => f._2.id == listener.id).keySet
    watchersToDelete.foreach(k => indexListeners.remove(k))
    watchersToDelete.foreach(k => collectionCountMap.remove(k))
  }

}
