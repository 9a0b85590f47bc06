/*
 * Mirrors access-control messages from an emit stream into an access-control store and re-emits
 * them in index-ready form. Items are queued to the store and emitted as copies whose metadata
 * gains label, type and link lists. Delete messages are queued as store deletions and emitted as
 * generic deletes carrying id and conditions. finish closes the store, and isWorking reports
 * whether the store still has pending work.
 */
package com.ixsadex.fusion.connector.data.processors.accesscontrol;

import com.google.common.collect.Maps;
import com.ixsadex.fusion.connector.plugin.api.config.processor.ProcessorProperties;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Delete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.DeleteAccessControlItem;
import com.ixsadex.fusion.connector.plugin.ext.processor.EmitItemProcessor;
import com.ixsadex.fusion.connector.plugin.ext.processor.EmitResult;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessControlProcessor implements EmitItemProcessor {

  private static final Logger logger = LoggerFactory.getLogger(AccessControlProcessor.class);

  private final AccessControlStore store;
  /**
   * Both flags become true together in finish; process reads only finishing, and only to stop
   * queueing new items.
   */
  private final AtomicBoolean finishing = new AtomicBoolean(false);
  private final AtomicBoolean finished = new AtomicBoolean(false);

  @Inject
  public AccessControlProcessor(final AccessControlStore store) {
    this.store = store;
  }

  /**
   * Access-control messages get a new result, and any other message is returned unchanged; a
   * delete message is still handled after finish has begun.
   */
  public EmitResult process(final EmitResult emitResult, final ProcessorProperties properties) {
    final Identifiable msg = emitResult.getFinalValue();
    if (msg instanceof AccessControlItem) {
      // once finishing has started, no more items are queued to the store
      if (isFinishing()) {
        logger.warn("finished() already called; no access-control items will be processed");
        return emitResult;
      } else {
        final AccessControlItem item = (AccessControlItem) msg;
        store.addOrUpdate(item);
        // When the item has metadata, that same map is reused, so the four keys below are written
        // into it; a fresh map is used only when it is null.
        final Map<String, Object> metadata = item.getMetadata() == null ? Maps.newHashMap() : item.getMetadata();
        metadata.put("label", item.getLabel().orElse(null));
        metadata.put("type", item.getType());
        metadata.put("inbound", item.getInbound());
        metadata.put("outbound", item.getOutbound());
        // Outbound ids become the copy's parents and inbound ids become its owners, matching the
        // inbound and outbound entries placed in metadata.
        return EmitResult.builder().withResult(AccessControlItem.builder(item.getId(), item.getType())
          .withIsLeafNode(item.isLeafNode())
          .withLabel(item.getLabel().orElse(null))
          .withParents(item.getOutbound())
          .withOwnedBy(item.getInbound())
          .withMetadata(metadata).copy()).build();
      }
    } else if (msg instanceof DeleteAccessControlItem) {
      final DeleteAccessControlItem item = (DeleteAccessControlItem) msg;
      store.delete(item);
    // The store deletion is queued before the result is built; the emitted delete keeps only the
    // item's id and conditions.
    return EmitResult.builder().withResult(Delete.builder(item.getId()).withConditions(item.getConditions()).build()).build();
    } else {
      return emitResult;
    }
  }

  public boolean isWorking() {
    return store.isWorking();
  }

  public void finish() {
    finish(0, TimeUnit.MILLISECONDS);
  }

  /**
   * Closing the store blocks until its pending count reaches zero, so this call lasts as long as
   * the store's outstanding sends.
   */
  public void finish(final long timeout, final TimeUnit timeUnit) {
    finishing.set(true);
    finished.set(true);
    store.close();
  }

  public boolean isFinished() {
    return finished.get();
  }

  public boolean isFinishing() {
    return finishing.get();
  }
}
