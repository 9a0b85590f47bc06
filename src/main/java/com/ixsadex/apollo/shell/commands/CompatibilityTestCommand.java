/*
 * Runs a series of console checks to see whether this machine can host the agent, printing PASS,
 * WARN or FAIL beside each label. It tries to load the SIGAR native libraries and probes
 * JavaSysMon. It spawns a throwaway JVM three times to test killing by process handle, by PID and
 * forcefully. It then samples CPU, memory and network statistics. Explanatory lines gather in a
 * shared details list, which is printed after all checks finish.
 */
package com.ixsadex.apollo.shell.commands;

import com.google.common.base.Joiner;
import com.jezhumble.javasysmon.CpuTimes;
import com.jezhumble.javasysmon.JavaSysMon;
import com.jezhumble.javasysmon.MemoryStats;
import com.ixsadex.apollo.exec.JVMExecutor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kamon.sigar.SigarProvisioner;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.NetStat;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.Tcp;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.zeroturnaround.exec.StartedProcess;
import org.zeroturnaround.process.JavaProcess;
import org.zeroturnaround.process.PidProcess;
import org.zeroturnaround.process.PidUtil;
import org.zeroturnaround.process.Processes;
import org.zeroturnaround.process.SystemProcess;

/**
 * Unlike the service commands, this implements Action directly, so it gets no injected application
 * and no exit-code handling from BaseCommand.
 */
@Command(scope = "compatibility", name = "test", description = "Tests this system for compatibility with the Fusion Agent.")
public class CompatibilityTestCommand implements Action {

    @Override
    public Object execute() throws Exception {
        // The bridge is installed only if absent, so running the command twice does not route
        // java.util.logging records into SLF4J twice.
        if (!SLF4JBridgeHandler.isInstalled()) {
            SLF4JBridgeHandler.install();
        }
        System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
        AnsiConsole.systemInstall();

        // Each check appends its findings here, and the anonymous Callables below capture this
        // same list.
        final List<String> details = new ArrayList<>();

        System.out.println(Ansi.ansi().bold().a("Fusion Agent compatibility test").reset());

        // Stays null if SIGAR cannot load; the SIGAR checks below then report FAIL instead of
        // throwing.
        Sigar sigar = null;
        System.out.print(pad("SIGAR native libraries loaded: "));
        try {
            // The temporary file only serves to find the system temp directory, where
            // SigarProvisioner extracts the native libraries.
            File tmpFile = File.createTempFile("agent", "tmp");
            tmpFile.deleteOnExit();
            File tmpDir = tmpFile.getParentFile();
            SigarProvisioner.provision(tmpDir);
            sigar = new Sigar();
            details.add("Our PID, according to SIGAR: " + sigar.getPid());
            System.out.println(pass());
        } catch (Throwable t) {
            details.add("SIGAR failed to load with the following error: " + t.getMessage() + ". This isn't critical, but it will impact the accuracy of CPU and memory reporting on your system.");
            System.out.println(warn());
        }

        JavaSysMon monitor = new JavaSysMon();
        System.out.println(pad("JavaSysMon supported platform: ") + check(monitor.supportedPlatform()));

        System.out.print(pad("JavaSysMon PID reporting: "));
        try {
            details.add("Our PID, according to JavaSysMon: " + monitor.currentPid());
            System.out.println(pass());
        } catch (Throwable t) {
            System.out.println(fail());
        }

        /* Check to ensure that we can execute a process and properly send signals */
        System.out.print(pad("Spawning a process: "));
        // The kill-by-handle check runs only after the spawn succeeds; a spawn failure prints FAIL
        // under the "Spawning a process" label.
        try {
            StartedProcess proc = spawnTestProcess(details);

            System.out.println(pass());

            System.out.print(pad("Killing a process by process handle: "));
            try {
                // killProcess returns 0, 1 or 2, which check maps to PASS, WARN or FAIL.
                int retValue = killProcess(proc, details);
                System.out.println(check(retValue));
            } catch (Throwable t) {
                System.out.println(fail());
                details.add("Killing a process by process handle failed with the following error: " + t.toString() + ". Fusion Agent will not work on this system.");
            }
        } catch (Throwable t) {
            System.out.println(fail());
            details.add("Spawning a test process failed with the following error: " + t.toString() + ". Fusion Agent will not work on this system.");
        }

        // A fresh child is spawned for each kill check, since the previous one has already been
        // killed.
        try {
            StartedProcess proc = spawnTestProcess(details);

            System.out.print(pad("Killing a process by process ID: "));
            try {
                int retValue = killProcess(PidUtil.getPid(proc.getProcess()), details);
                System.out.println(check(retValue));
            } catch (Throwable t) {
                System.out.println(fail());
                details.add("Killing a process by PID failed with the following error: " + t.toString() + ". Fusion Agent will not work on this system.");
            }
        } catch (Throwable t) {
            System.out.println(fail());
            details.add("Spawning a test process failed with the following error: " + t.toString() + ". Fusion Agent will not work on this system.");
        }

        // Unlike the two checks above, this one skips the graceful attempt and calls
        // destroyForcefully directly.
        try {
            StartedProcess proc = spawnTestProcess(details);

            System.out.print(pad("Killing a process forcefully: "));
            try {
                int retValue = killProcessForcefully(PidUtil.getPid(proc.getProcess()), details);
                System.out.println(check(retValue));
            } catch (Throwable t) {
                System.out.println(fail());
                details.add("Killing a process by PID failed with the following error: " + t.toString() + ". Fusion Agent will not work on this system.");
            }
        } catch (Throwable t) {
            System.out.println(fail());
            details.add("Spawning a test process failed with the following error: " + t.toString() + ". Fusion Agent will not work on this system.");
        }

        // This check returns 0 unless it throws; the measured usage only appears in the details.
        test("Checking CPU usage with JavaSysMon", details, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                CpuTimes cpuTimes = monitor.cpuTimes();
                Thread.sleep(500);
                // Usage is computed against the sample taken 500 ms earlier.
                float cpuUsage = monitor.cpuTimes().getCpuUsage(cpuTimes);
                details.add("JavaSysMon CPU usage is " + cpuUsage);

                return 0;
            }
        });

        test("Checking memory with JavaSysMon", details, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                MemoryStats phys = monitor.physical();
                MemoryStats swap = monitor.swap();
                details.add("JavaSysMon says physical memory is " + phys.toString());
                details.add("JavaSysMon says swap memory is " + swap.toString());
                // Zero total or zero free physical memory returns 2, which prints FAIL.
                if ((phys.getTotalBytes() > 0) && (phys.getFreeBytes() > 0)) {
                    return 0;
                } else {
                    return 2;
                }
            }
        });

        // The anonymous classes need an effectively final reference, and sigar is reassigned
        // inside the try block above.
        final Sigar finalSigar = sigar;
        test("Checking CPU usage with Sigar", details, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // A return of 2 makes the check print FAIL when SIGAR never loaded.
                if (finalSigar == null) return 2;

                details.add("Sigar CPU stats: " + finalSigar.getCpu().toMap());

                CpuPerc cpuPerc = finalSigar.getCpuPerc();
                details.add("Sigar CPU usage as percentages: " + cpuPerc.toString());

                // A zero combined percentage or zero total CPU time gives only a WARN, not a FAIL.
                if ((cpuPerc.getCombined() <= 0) || (finalSigar.getCpu().getTotal() <= 0)) {
                    return 1;
                }

                return 0;
            }
        });

        test("Checking network statistics with Sigar", details, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                if (finalSigar == null) return 2;

                details.add("SIGAR says our FQDN is " + finalSigar.getFQDN());

                NetStat netstat = finalSigar.getNetStat();
                details.add("Network connections by state: inbound total: " + netstat.getAllInboundTotal() + ", outbound total: " + netstat.getAllOutboundTotal()
                        + ", TCP bound: " + netstat.getTcpBound() + ", TCP established: " + netstat.getTcpEstablished() + ", TCP idle: " + netstat.getTcpIdle());

                Tcp tcp = finalSigar.getTcp();
                details.add("TCP stats: " + tcp.toString());

                // Any missing FQDN or zero counter gives WARN; for example, a host with no inbound
                // connections at that moment warns even though SIGAR works.
                if ((finalSigar.getFQDN() == null)
                        || (netstat.getAllInboundTotal() <= 0)
                        || (netstat.getAllOutboundTotal() <= 0)
                        || (tcp.getActiveOpens() <= 0)
                        || (tcp.getOutSegs() <= 0)
                        ) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        System.out.println();
        System.out.println(Ansi.ansi().bold().a("Test details:").boldOff());
        System.out.println(Joiner.on("\n").join(details));

        // Releases the native SIGAR handle once every check that uses it has finished.
        if (sigar != null) {
            sigar.close();
        }

        return null;
    }

    /**
     * Prints the padded label, then the verdict; any exception from the check becomes FAIL plus a
     * details line.
     */
    protected static void test(final String name, final List<String> details, final Callable<Integer> callable) {
        System.out.print(pad(name + ": "));
        try {
            int status = callable.call();
            System.out.println(check(status));
        } catch (Throwable t) {
            details.add("Problem " + name + ": " + t.toString());
            System.out.println(fail());
        }
    }

    private static String pad(final String s) {
        // Left-justifies into 40 columns so the verdicts line up; longer labels are not cut.
        return String.format("%1$-40s", s);
    }

    /**
     * 0 maps to PASS and 1 to WARN; every other value, including negative ones, maps to FAIL.
     */
    protected static Ansi check(int retValue) {
        if (retValue == 0) {
            return pass();
        } else if (retValue == 1){
            return warn();
        } else {
            return fail();
        }
    }

    private static Ansi check(boolean b) {
        return b ? pass() : fail();
    }

    protected static Ansi fail() {
        return Ansi.ansi().fg(Ansi.Color.RED).a("FAIL").reset();
    }

    protected static Ansi warn() {
        return Ansi.ansi().fg(Ansi.Color.YELLOW).a("WARN").reset();
    }

    protected static Ansi pass() {
        return Ansi.ansi().fg(Ansi.Color.GREEN).a("PASS").reset();
    }



    /**
     * Starts AgentTestProcess in a separate JVM, then waits one second so the child is running
     * before its PID is read.
     */
    private static StartedProcess spawnTestProcess(List<String> details) throws IOException, InterruptedException {
        JVMExecutor jvm = new JVMExecutor(AgentTestProcess.class);

        StartedProcess proc = jvm.start();
        Thread.sleep(1000);

        long pid = PidUtil.getPid(proc.getProcess());
        details.add("Spawned process with pid: " + pid);
        return proc;
    }

    /**
     * Returns 0 when destroyForcefully does not throw and 2 otherwise; there is no fallback.
     */
    private static int killProcessForcefully(int pid, List<String> details) {
        PidProcess process = Processes.newPidProcess(pid);
        try {
            process.destroyForcefully();
        } catch (Throwable t) {
            details.add("error destroying process forcefully: " + t.toString());
            return 2;
        }

        return 0;
    }

    private static int killProcess(StartedProcess proc, List<String> details) {
        JavaProcess process = Processes.newJavaProcess(proc.getProcess());
        return killProcess(process, details);
    }

    private static int killProcess(int pid, List<String> details) {
        PidProcess process = Processes.newPidProcess(pid);
        return killProcess(process, details);
    }

    /**
     * Tries a graceful stop first. If that throws, a forceful stop still earns 1 (WARN), and 2
     * means both attempts threw.
     */
    private static int killProcess(SystemProcess process, List<String> details) {
        try {
            process.destroyGracefully();
        } catch (Throwable t) {
            details.add("error destroying process gracefully: " + t.toString());

            try {
                process.destroyForcefully();
                return 1;
            } catch (Throwable t2) {
                details.add("error destroying process forcefully, too. This is probably a terminal error: " + t2);
                return 2;
            }
        }

        return 0;
    }

    /**
     * Entry point of the child JVM spawned by the kill checks.
     */
    public static class AgentTestProcess {
        public static void main(String[] args) {
            System.out.println("Test process started.");
            try {
                // A thread joining itself waits until it is interrupted, so the child stays alive
                // until it is killed.
                Thread.currentThread().join();
            } catch (InterruptedException e) {
                System.out.println("Test process is exiting.");
            }
        }
    }
}
