/*
 * Extends Karaf's exit command: at top level it logs "Goodbye" and closes the session, while
 * inside a subshell it keeps the inherited behaviour.
 */
package com.ixsadex.apollo.shell.commands;

import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.impl.console.commands.ExitCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReallyExitCommand extends ExitCommand {

    private static final Logger log = LoggerFactory.getLogger(ReallyExitCommand.class);

    @Override
    protected void doExecute(Session session) throws Exception {

        String currentSubShell = (String)session.get("SUBSHELL");

        // An empty SUBSHELL value means the session is at top level.
        if (currentSubShell.isEmpty()) {
            log.info("Goodbye");
            session.close();
        } else {
            super.doExecute(session);
        }
    }
}
