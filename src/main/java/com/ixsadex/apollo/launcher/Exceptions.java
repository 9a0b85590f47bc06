/*
 * Unchecked launcher exceptions, all subclasses of IllegalArgumentException. Those under
 * BaseServiceException keep the service name and build messages of the form "Service '<name>'
 * <issue>"; InvalidConfigurationException also records the offending key, value and cause.
 */
package com.ixsadex.apollo.launcher;

public class Exceptions {
    /**
     * Base exception for launch exceptions which pertain to a service
     */
    public static abstract class BaseServiceException extends IllegalArgumentException {
        final String serviceName;

        public BaseServiceException(String serviceName, String issue) {
            // For example new ServiceNotRunningException("web") gives the message "Service 'web'
            // is not running".
            super("Service '" + serviceName + "' " +issue);
            this.serviceName = serviceName;
        }

        public String getServiceName() {
            return serviceName;
        }
    }

    /**
     * Service is not running
     */
    public static class ServiceNotRunningException extends BaseServiceException {

        public ServiceNotRunningException(String serviceName) {
            super(serviceName, "is not running");
        }
    }

    public static class ServiceNotFoundException extends BaseServiceException {

        public ServiceNotFoundException(String serviceName) {
            super(serviceName, "not found");
        }
    }

    public static class ServiceAlreadyRunningException extends BaseServiceException {

        public ServiceAlreadyRunningException(String serviceName) {
            super(serviceName, " is already running");
        }
    }

    /**
     * Not a BaseServiceException, so callers catching that type will not catch configuration
     * errors.
     */
    public static class InvalidConfigurationException extends IllegalArgumentException {
        final String serviceName;
        final String configKey;
        final String value;

        public InvalidConfigurationException(String serviceName, String configKey, String value, Throwable cause) {
            super("Invalid configuration for service '" + serviceName + "', key='" + configKey + ", value='" + value + "'", cause);
            this.serviceName = serviceName;
            this.configKey = configKey;
            this.value = value;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getConfigKey() {
            return configKey;
        }

        public String getValue() {
            return value;
        }
    }

}
