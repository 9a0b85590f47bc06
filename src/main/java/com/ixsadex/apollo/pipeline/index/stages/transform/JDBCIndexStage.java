/*
 * Looks up rows in a relational database for each document, using a configured prepared statement.
 * `SQLHelper` binds the statement parameters from the document and context, limits rows and fetch
 * size, and copies the results. The join flag chooses whether results are added to the document or
 * to the context. Either way, the row count ends up in the "rows_retrieved" context property, and
 * the same document is returned.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.blob.sql.SQLHelper;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.JDBCIndexStageConfig;
import com.ixsadex.apollo.sql.DataSourceDescriptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "jdbc-index-lookup")
public class JDBCIndexStage extends SimpleIndexStage<JDBCIndexStageConfig> {

    private static transient Logger log = LoggerFactory.getLogger(JDBCIndexStage.class);


    private SQLHelper sqlHelper;

    @Inject
    public JDBCIndexStage(@Assisted StageAssistFactoryParams params, SQLHelper sqlHelper) {
        super(params);
        this.sqlHelper = sqlHelper;
    }

    @Override
    public PipelineDocument process(PipelineDocument message, Context context) throws Exception {
        // The descriptor is built from config on every call, so a connection is obtained per
        // document.
        final DataSourceDescriptor dsd = new DataSourceDescriptor(
            getConfiguration().getDriver(),
            getConfiguration().getConnection(),
            getConfiguration().getUsername(),
            getConfiguration().getPassword(),
            getConfiguration().getValidationQueryTimeout()
        );

        // Try-with-resources closes the statement and connection even when binding or the query
        // fails. Exceptions propagate to the caller.
        try (final Connection conn = sqlHelper.getConnection(dsd);
             final PreparedStatement statement = conn.prepareStatement(
                 getConfiguration().getPreparedStatement(),
                 ResultSet.TYPE_FORWARD_ONLY,
                 ResultSet.CONCUR_READ_ONLY)) {
            // Parameters are bound in the order of the configured keys, with values taken from the
            // context and the message.
            sqlHelper.bindStatement(statement, getConfiguration().getPreparedStatementKeys(), context, message);

            // The row limit and fetch size must be set before `executeQuery` to take effect.
            sqlHelper.setRows(statement, getConfiguration().getRows());
            sqlHelper.setFetchSize(statement, getConfiguration().getFetchSize());
            // execute the prepared statement now
            try (ResultSet rs = statement.executeQuery()) {
                long rowsRetr;
                final String pre = getConfiguration().getPrefix();
                if (getConfiguration().isJoin()) {
                    rowsRetr = sqlHelper.addResultsToRequest(rs, pre, message);
                } else {
                    rowsRetr = sqlHelper.addResultsToContext(rs, pre, context);
                }
                // Overwritten for each document, so it holds only the most recent lookup's count.
                context.setProperty("rows_retrieved", rowsRetr);
            }
        }
        return message;
    }


}
