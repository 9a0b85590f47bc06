/*
 * Immutable outcome of one plugin install, update or uninstall with a free-text message, written
 * by Jackson from the annotated fields and read back through the annotated constructor.
 */
package com.ixsadex.connectors.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Record that indicates the status (SUCCESS, FAIL, NOOP) passed when plugin is installed, uninstalled, or updated
 */
public class PluginInstallActionStatus {
	

	/**
	 * Annotated so Jackson serializes these private final fields, which have no setters, as
	 * action, status and message.
	 */
	@JsonProperty
	private final Action action;
	@JsonProperty
	private final Status status;
	@JsonProperty
	private final String message;

	public Action getAction() {
		return action;
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * UNKNOWN has no factory below and arrives only through the constructor or JSON.
	 */
	public enum Action { UNKNOWN, INSTALL, UPDATE, UNINSTALL }
	public enum Status { SUCCESS, FAIL, NOOP }

	/**
	 * A JSON property that is absent arrives as null, so any field may be null.
	 */
	@JsonCreator
	public PluginInstallActionStatus(@JsonProperty("action")  Action action, @JsonProperty("status") Status status, @JsonProperty("message") String message) {
		this.action = action;
		this.status = status;
		this.message = message;

	}

	/**
	 * Nine factories cover each pairing of INSTALL, UNINSTALL or UPDATE with SUCCESS, FAIL or
	 * NOOP, passing the message through unchanged.
	 */
	public static PluginInstallActionStatus successfulInstall(String message) {
		return new PluginInstallActionStatus(Action.INSTALL, Status.SUCCESS, message);
	}

	public static PluginInstallActionStatus failedInstall(String message) {
		return new PluginInstallActionStatus(Action.INSTALL, Status.FAIL, message);

	}

	public static PluginInstallActionStatus noopInstall(String message) {
		return new PluginInstallActionStatus(Action.INSTALL, Status.NOOP, message);
	}

	public static PluginInstallActionStatus successfulUnInstall(String message) {
		return new PluginInstallActionStatus(Action.UNINSTALL, Status.SUCCESS, message);
	}

	public static PluginInstallActionStatus failedUnInstall(String message) {
		return new PluginInstallActionStatus(Action.UNINSTALL, Status.FAIL, message);
	}

	public static PluginInstallActionStatus noopUnInstall(String message) {
		return new PluginInstallActionStatus(Action.UNINSTALL, Status.NOOP, message);
	}

	public static PluginInstallActionStatus successfulUpdate(String message) {
		return new PluginInstallActionStatus(Action.UPDATE, Status.SUCCESS, message);
	}
	public static PluginInstallActionStatus failedUpdate(String message) {
		return new PluginInstallActionStatus(Action.UPDATE, Status.FAIL, message);
	}
	public static PluginInstallActionStatus noopUpdate(String message) {
		return new PluginInstallActionStatus(Action.UPDATE, Status.NOOP, message);
	}
}
