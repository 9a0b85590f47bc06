/*
 * Sets up a sessionization aggregation function: the constructor reads a session timeout and a
 * sequential-sessions flag from the spec parameters and marks the function as non-associative.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationFunctionBase;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;

public class SessionizeFunction extends AggregationFunctionBase {
    public static final String F_SESSIONIZE = "sessionize";

    public static final String SP_SEQUENTIAL = "sequential";
    public static final String SP_TIMEOUT = "timeout";
    public static final String DEFAULT_TIMESTAMP_FIELD = "timestamp_tdt";

    private boolean sequentialSessions = false;
    private int sessionCounter = 0;
    private String sessionId;
    /**
     * The initializer value 5*60*1000 = 300000 lasts only until the constructor overwrites it from
     * the timeout parameter, whose default is the same number.
     */
    private long sessionTimeout = 5 * 60 * 1000;
    private long lastEventTimestamp = -1L;



    public SessionizeFunction(FunctionSpec spec, AggregationType aggregationType) {
        super(spec, aggregationType);

        associative = false; // don't pre or post merge

        // sessionization support parameters
        sessionTimeout = getNumericParam(SP_TIMEOUT, 5*60*1000).longValue();
        // sequential defaults to false when the spec does not set it.
        sequentialSessions = getBooleanParam(SP_SEQUENTIAL, false);
    }




    public Aggregatable map(Aggregatable value) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public Aggregatable merge(Aggregatable accumulator, Aggregatable value) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Aggregatable finishCombine(Aggregatable result) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
