package com.ixsadex.fusion.connector.plugin.logging;

import com.google.inject.Provider;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Provides a logger per connector, named after the connector type and id,
 * and registers it in the log4j configuration at INFO level.
 */
public class LoggerProvider implements Provider<Logger> {

  /**
   * Captured once at class load and shared by every provider instance.
   */
  private static LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
  private static Configuration configuration = loggerContext.getConfiguration();
  // log4j2.xml configuration
  private static final Set loggersXmlConfiguration = new HashSet(configuration.getLoggers().keySet());

  private final ConnectorConfig connectorConfig;

  @Inject
  public LoggerProvider(ConnectorConfig connectorConfig) {
    this.connectorConfig = connectorConfig;
  }

  @Override
  public Logger get() {
    // E.g. type "web" and id "42" give "web-42"; connectors sharing both share one logger.
    String loggerName = connectorConfig.getType() + "-" + connectorConfig.getId();

    // Taken before the config is added; updateLoggers below re-binds this instance, so the
    // returned logger still gets the new level.
    Logger logger = LogManager.getLogger(loggerName);

    // Update logger level
    String level = Level.INFO.name();

    // Drop a logger added earlier at runtime if its level differs from the requested one.
    removeExistentLogger(loggerName, level);

    // Additive, so events also reach the parent loggers' appenders.
    LoggerConfig loggerConfig = new LoggerConfig(loggerName, Level.getLevel(level), true);
    configuration.addLogger(loggerName, loggerConfig);
    loggerContext.updateLoggers();

    return logger;
  }

  /**
   * Removes the logger if it is not defined in log4j2.xml but exists in the current
   * configuration with a level different from the given one.
   */
  private void removeExistentLogger(String loggerName, String level) {
    Boolean loggerExistsInXmlConfiguration = loggersXmlConfiguration.contains(loggerName);
    Boolean loggerExists = configuration.getLoggers().containsKey(loggerName);

    // Loggers from log4j2.xml are never removed here, only ones added at runtime.
    if (!loggerExistsInXmlConfiguration && loggerExists) {
      LoggerConfig loggerConfig = configuration.getLoggers().get(loggerName);

      // Check if logger is re-configuring logger with the same level.
      if (loggerConfig.getLevel().name().equalsIgnoreCase(level)) {
        // Same level: the existing config is kept as is.
        return;
      }

      // Remove the existent logger from the configuration
      configuration.removeLogger(loggerName);
      loggerContext.updateLoggers();
    }
  }

}
