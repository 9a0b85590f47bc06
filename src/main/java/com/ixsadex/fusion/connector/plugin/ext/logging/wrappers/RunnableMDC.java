/*
 * Wraps a Runnable so that it runs inside the gRPC Context that was current when the wrapper was
 * made, and logs any failure with the name and stack trace of the creating thread. newRunnableMDC
 * captures Context.current(), and the constructor records the thread name and stack. run then
 * hands the stored context and task to Logging.run.
 */
package com.ixsadex.fusion.connector.plugin.ext.logging.wrappers;

import com.google.common.base.Throwables;
import com.ixsadex.fusion.connector.plugin.Logging;

import io.grpc.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunnableMDC implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(RunnableMDC.class);

    private final Runnable runnable;
    private final Context context;
    private final String parentStackTrace;
    private final String parentThreadName;
    private RunnableMDC(Runnable runnable, Context ctx){
        this.parentThreadName = Thread.currentThread().getName();
        // The stack is captured at wrap time because the creator's frames are no longer on the
        // stack when run later fails on another thread.
        this.parentStackTrace = Throwables.getStackTraceAsString(new Throwable());

        this.runnable = runnable;
        this.context = ctx;
    }

    public void run() {
        try {
            Logging.run(context, runnable);
        } catch (RuntimeException e){
            // The full parent stack is logged only when debug is enabled; otherwise only the
            // parent thread name is logged.
            if(logger.isDebugEnabled()) {
                logger.error("Error: parentThreadName={}; parentThreadStackTrace={};",
                        parentThreadName, parentStackTrace, e);
            } else {
                logger.error("Error: parentThread={}", parentThreadName, e);
            }
            // The exception is rethrown after logging so the thread or executor still sees the
            // failure.
            throw e;
        }
    }

    static Runnable newRunnableMDC(Runnable runnable)  {
        try {
            return new RunnableMDC(runnable, Context.current());
        } catch (RuntimeException e){
            logger.error("Problem creating runnable", e);
            throw e;
        }
    }
}
