/*
 * Unchecked wrapper whose cause AsyncStage.runInForeground unwraps before passing it to
 * handleError.
 */
package com.ixsadex.apollo.pipeline.async;

public class AsyncStageRuntimeException extends RuntimeException {

    public AsyncStageRuntimeException(Throwable cause) {
        super(cause);
    }

}
