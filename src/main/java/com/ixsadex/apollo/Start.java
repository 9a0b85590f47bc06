/*
 * Loads a reloadable composite configuration, installs it as the process-wide configuration, sets
 * the Karaf shell name and history file, and hands control to a shell that runs as user "admin".
 * main returns the shell's outcome through the process exit status: 1 if building or running the
 * shell throws, otherwise the integer system property agent.error_code, or 0 when that property is
 * unset.
 */
package com.ixsadex.apollo;

import com.ixsadex.apollo.agent.config.ConfigUtil;
import com.ixsadex.apollo.config.ReloadableCompositeConfiguration;
import com.ixsadex.apollo.shell.ShellMain;
import com.netflix.config.ConfigurationManager;

import java.io.File;

import org.fusesource.jansi.Ansi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bootstrap class for Fusion. 
 */

public class Start {
  private static final Logger log = LoggerFactory.getLogger(Start.class);
  final ShellMain shellMain;

  public Start() throws Exception {
    ReloadableCompositeConfiguration config = getConfiguration();
    // The configuration is installed globally before the shell is built, and the same object is
    // also passed to Application.load and ShellMain.
    ConfigurationManager.install(config);
    System.setProperty("karaf.name","fusion");
    // The history file resolves to ".fusion/fusion.history" under the user's home directory.
    System.setProperty("karaf.history", new File(System.getProperty("user.home"),".fusion/fusion.history").getPath());
    shellMain = new ShellMain(Application.load(config), config);
    shellMain.setUser("admin");
  }

  private ReloadableCompositeConfiguration getConfiguration() {
    // Delegates to ConfigUtil with the configuration names "fusion" and "fusion-default".
    return ConfigUtil.loadBaseConfiguration(false, true, "fusion", "fusion-default");
  }

  public static void main(String[] args) {
    Ansi.ansi();
    try {
      new Start().run(args);
    } catch (Throwable e) {
      e.printStackTrace();
      log.error("Cannot continue...exiting", e);
      System.exit(1);
    }
    // exit with the code set by the executed command, if any
    System.exit(Integer.getInteger("agent.error_code", 0));
  }

  private void run(String[] args) throws Exception {
    shellMain.run(args);

  }

  public void close() throws Exception {
  }

}
