package com.ixsadex.apollo.service.report.reports;

/**
 * Marks the reports that run over a collection's search logs rather than over its documents.
 */
public interface SearchLogsReport {
}
