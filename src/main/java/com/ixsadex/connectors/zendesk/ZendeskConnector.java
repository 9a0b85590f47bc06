/*
 * Declares the Zendesk connector as a Connector subclass that adds no behavior.
 */
package com.ixsadex.connectors.zendesk;

import com.ixsadex.connectors.Connector;

public class ZendeskConnector extends Connector
{
}
