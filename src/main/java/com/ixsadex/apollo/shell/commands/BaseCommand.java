package com.ixsadex.apollo.shell.commands;

import com.ixsadex.apollo.Application;
import com.ixsadex.apollo.agent.Agent;
import com.ixsadex.apollo.shell.ShellMain;

import org.apache.commons.configuration.Configuration;
import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.console.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for the shell actions. execute() wraps doExecute() so that no failure reaches the shell as
 * an exception.
 */
public abstract class BaseCommand implements Action {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    @Reference
    protected Application application;

    @Reference
    protected Configuration configuration;

    @Reference
    protected Session session;

    @Override
    public Object execute() throws  Exception {

        // Any Throwable, including Errors, logs only its message, with the stack trace at debug
        // level. It then sets exit code -1 and returns null.
        try {
            // Must run before doExecute(), so any agent created there sees the ZK connect setting.
            application.getAgentLaunchConfig().setConnectToZK(callConnect());
            return doExecute();

        } catch (Throwable e) {
            log.error(e.getMessage());
            log.debug("Got exception running command", e);
            ShellMain.setExitCode(-1);
            return null;
        }
    }

    protected Agent getAgent(boolean local) {
        if(local) {
            return application.getLocalAgentFactory().getAgent();
        } else {
            return application.getAgentFactory().getAgent();
        }
    }

    protected abstract Object doExecute() throws Exception;

    // called from execute(); decides whether the agent launch config connects to ZK
    protected boolean callConnect() {
        return true;
    }


    /* Throw an InterruptedException if the thread has been interrupted.
     * Calls Thread.yield() first to give other threads an opportunity to act.
     * All calling code should subsequently return or rethrow the InterruptedException to allow the interrupt to propagate.
     */
    public static void checkInterrupted() throws InterruptedException {
        Thread.yield();
        // isInterrupted() does not clear the flag, so the thread stays interrupted after the
        // throw.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }
}
