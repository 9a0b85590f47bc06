package com.ixsadex.fusion.connector.plugin.api.fetcher.message;

/**
 * An item handed to a fetcher to be fetched.
 */
public interface InputItem extends Identifiable, Message
{
}
