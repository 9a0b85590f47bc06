package com.ixsadex.fusion.connector.plugin.api.fetcher.message;

/**
 * An item a fetcher emits: a candidate, document, delete, skip, error, checkpoint, content
 * stream part or access control item.
 */
public interface EmittedItem extends Identifiable
{
}
