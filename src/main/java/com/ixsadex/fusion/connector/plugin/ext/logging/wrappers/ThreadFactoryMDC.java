/*
 * Thread factory that wraps each task in RunnableMDC before creating the thread, so the thread
 * runs under the Context that was current where newThread was called.
 */
package com.ixsadex.fusion.connector.plugin.ext.logging.wrappers;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

public class ThreadFactoryMDC implements ThreadFactory{
    private final ThreadFactory factory;

    public ThreadFactoryMDC(String threadName) {
        factory = new ThreadFactoryBuilder().setNameFormat(threadName).build();
    }

    public Thread newThread(final Runnable runnable) {
        return factory.newThread(RunnableMDC.newRunnableMDC(runnable));
    }
}
