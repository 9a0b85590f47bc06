/*
 * Finds a free local port for a host, either one chosen by the operating system or one found by
 * probing upward from a starting number.
 */
package com.ixsadex.spark.driver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtil {
    private static final Logger log = LoggerFactory.getLogger(NetworkUtil.class);

    public static final int MAX_PORT_NUMBER = 49151;

    /**
     * Port 0 opens and closes a throwaway ServerSocket to read the port the OS assigned, so that
     * port may be taken again before the caller binds it. On failure, the call with 20000 takes
     * the scanning branch instead.
     */
    public static InetSocketAddress getOpenPort(String host, int port) {
        // port 0 lets the OS pick a free port; on failure, scan upwards from 20000
        if (port == 0) {
            try {
                ServerSocket socket = new ServerSocket(port);
                socket.setReuseAddress(true);
                int p = socket.getLocalPort();
                socket.close();
                return new InetSocketAddress(host, p);
            } catch (IOException ioexc) {
                log.error("Unable to find a free port: ", ioexc);
                return getOpenPort(host, 20000);
            }
        } else {
            for (int i = port; i <= MAX_PORT_NUMBER; i++) {
                if (isAvailable(i)) {
                    return new InetSocketAddress(host, i);
                }
            }
        }

        throw new IllegalStateException("Unable to find an open port starting with " + port);
    }

    /**
     * Any IOException when connecting to the port on localhost counts as free; a successful
     * connection means something is listening there, so the result is false.
     */
    public static boolean isAvailable(int port) {
        try (Socket s = new Socket("localhost", port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }
}
