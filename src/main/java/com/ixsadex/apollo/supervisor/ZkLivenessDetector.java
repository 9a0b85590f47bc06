/*
 * Adds a ZooKeeper health probe on top of the process-based check. getState first asks the parent
 * detector, and a DEAD verdict there is returned without touching the network. Otherwise the
 * result comes from isZkOk, which connects over TCP and sends ZooKeeper's "ruok" command. It then
 * reads the reply until the server closes the stream and reports healthy only if the reply
 * contains "imok".
 */
package com.ixsadex.apollo.supervisor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LivenessDetectorType("zk")
public class ZkLivenessDetector extends ProcessLivenessDetector {
    private static final Logger log = LoggerFactory.getLogger(ZkLivenessDetector.class);
    private final String ip;
    private final int port;
    /**
     * Used both as the connect timeout and as the socket read timeout.
     */
    private final int timeout;   //milliseconds

    public ZkLivenessDetector(int livenessCheckInterval, int maxSuccessiveFailures, String ip, int port, int timeout) {
        super(livenessCheckInterval, maxSuccessiveFailures);

        this.ip = ip;
        this.port = port;
        this.timeout = timeout;
    }

    @Override
    public State getState(FusionProcess service) {
        State state = super.getState(service);
        // Any other parent state falls through to the network probe, so a running process with an
        // unresponsive ZooKeeper still ends up DEAD.
        if (state == State.DEAD) {
            return State.DEAD;
        }

        if (isZkOk(ip, port, timeout)) {
            log.trace("Zk for {} on {}:{} is ok/healthy", service, ip, port);
            return State.ALIVE;
        } else {
            log.debug("Zk for {} on {}:{} is not ok/healthy", service, ip, port);
            return State.DEAD;
        }
    }

    public static boolean isZkOk(String ip, int port, int timeout) {
        try {
            Socket socket = new Socket();
            // A null ip builds the address from the port alone, which InetSocketAddress gives the
            // wildcard address.
            if (ip == null) {
                socket.connect(new InetSocketAddress(port), timeout);
            } else {
                socket.connect(new InetSocketAddress(ip, port), timeout);
            }
            // Without a read timeout the blocking read below could wait forever on a silent
            // server; a timeout throws and is caught as unhealthy.
            socket.setSoTimeout(timeout);

            try {
                OutputStream os = socket.getOutputStream();
                try {
                    os.write("ruok\n".getBytes(StandardCharsets.UTF_8));

                    InputStream is = socket.getInputStream();
                    try {
                        // Reads to end of stream, so this returns only after the server closes the
                        // connection or the read timeout fires.
                        String resp = IOUtils.toString(is, StandardCharsets.UTF_8);
                        if (resp != null && resp.contains("imok")) {
                            log.trace("Zk replied '{}' on 'ruok' command", resp);
                            return true;
                        } else {
                            log.debug("Zk replied '{}' on 'ruok' command", resp);
                            return false;
                        }
                    } finally {
                        is.close();
                    }
                } finally {
                    os.close();
                }
            } finally {
                socket.close();
            }
        } catch (Exception ex) {
            log.debug("Got exception pinging Zk on {}:{}", ip, port, ex);
            return false;
        }
    }
}
