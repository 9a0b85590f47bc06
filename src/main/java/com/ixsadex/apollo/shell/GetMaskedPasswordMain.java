/*
 * Interactive console tool that asks for a Windows account and password and stores them as the
 * logon account of several NSSM-managed services, by running the nssm executable named by the NSSM
 * environment variable. main reads the username until it has an accepted form, reads the password
 * without echo, then calls setUsernameAndPasswordToNssmService once per service in a fixed order.
 * The first failing nssm call ends the process with that call's exit code, so services later in
 * the order are left unchanged.
 */
package com.ixsadex.apollo.shell;

import java.io.Console;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.lang3.StringUtils;

public class GetMaskedPasswordMain {

    public static void main( String[] args )
            throws IOException {

        // A null console means no interactive terminal is attached, so the program exits with
        // status 1 before any prompt.
        Console console = System.console();
        if (console == null) {
            System.out.println(
                    "Couldn't get Console instance. Are you running from an IDE? http://console-notes.example/2010/09/java-systemconsole-ides-and-testing.html");
            System.exit(1);
        }
        
        DefaultExecutor executor = new DefaultExecutor();
        executor.setStreamHandler(new PumpStreamHandler(null));

        String username;
        do {
            username = console.readLine(
                    "Enter DOMAIN\\USERNAME for the account that will launch the Windows service. (Default current user .\\" +
                            System.getProperty("user.name") + "): ");
            if (username.trim().contains("\\")) {
                break;
            }
            if (StringUtils.isEmpty(username.trim())) {
                username = ".\\" + System.getProperty("user.name");
                break;
            }
            System.out.println("\nError\n\nUsername must have format DOMAIN\\USERNAME or .\\USERNAME\nPlease try again\n");
        } while (true);
        
        char[] passwordArray = console.readPassword("Enter Password: ");
        String password = new String(passwordArray);

        // Every service receives the same username and password, one nssm call each, in the order
        // written here.
        setUsernameAndPasswordToNssmService(executor, "zookeeper", username, password);
        setUsernameAndPasswordToNssmService(executor, "solr", username, password);
        setUsernameAndPasswordToNssmService(executor, "api", username, password);
        setUsernameAndPasswordToNssmService(executor, "connectors", username, password);
        setUsernameAndPasswordToNssmService(executor, "ui", username, password);

        setUsernameAndPasswordToNssmService(executor, "spark-worker", username, password);
        setUsernameAndPasswordToNssmService(executor, "spark-master", username, password);
    }

    private static void setUsernameAndPasswordToNssmService( DefaultExecutor executor, String serviceName, String username, String password )
            throws ExecuteException, IOException {
        // The nssm path, username and password are each wrapped in double quotes, so spaces in
        // them stay within one argument when CommandLine.parse splits the string.
        CommandLine cmdLine = CommandLine.parse("\"" + System.getenv("NSSM") + "\" set " + serviceName + " ObjectName \"" + username
                + "\" \"" + password + "\"");

        int res;
        // A non-zero nssm exit status becomes this JVM's exit status, so the success message and
        // any later services are skipped.
        if ((res = executor.execute(cmdLine)) != 0) {
            System.exit(res);
        }
        System.out.println("Windows username / password successfully stored into service " + serviceName);
    }

}
