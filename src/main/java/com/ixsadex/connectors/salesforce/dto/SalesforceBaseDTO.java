package com.ixsadex.connectors.salesforce.dto;

/**
 * Common type of the objects the Salesforce REST responses are read into.
 */
public abstract class SalesforceBaseDTO {
}
