package com.ixsadex.apollo.client.resources;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.ixsadex.apollo.common.models.AppkitApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The types shared by the current and the deprecated Appkit app services.
 */
public interface AppkitCommonClientResource extends AbstractWebappClientResource<AppkitApp> {

    /**
     * An editing session of an app: an id and the version of the app's war it was started from.
     */
    class EditingSession {
        private String id;
        private String version;

        public EditingSession() {
        }

        /**
         * A copy of the other session under a new id.
         */
        public EditingSession(String id, EditingSession other) {
            this.id = id;
            this.version = other == null ? null : other.version;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        @Override
        public String toString() {
            return "EditingSession{id='" + id + "', version='" + version + "'}";
        }
    }

    /**
     * What to do with an editing session: discard it, save it back to its app, or save it as
     * another app. Sent as JSON with a "type" property.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes({
        @JsonSubTypes.Type(value = DiscardAction.class, name = "discard"),
        @JsonSubTypes.Type(value = SaveAction.class, name = "save"),
        @JsonSubTypes.Type(value = SaveAsAction.class, name = "saveAs")
    })
    abstract class SessionAction {
    }

    class DiscardAction extends SessionAction {
    }

    class SaveAction extends SessionAction {
    }

    class SaveAsAction extends SessionAction {
        private final String appId;

        @JsonCreator
        public SaveAsAction(@JsonProperty("appId") String appId) {
            this.appId = appId;
        }

        public String getAppId() {
            return appId;
        }
    }

    /**
     * An app together with its editing sessions, as exported and imported.
     */
    class AppkitAppExportContainer {
        private final AppkitApp appkitApp;
        private final List<EditingSession> editingSessions;

        @JsonCreator
        public AppkitAppExportContainer(@JsonProperty("appkitApp") AppkitApp appkitApp,
                                        @JsonProperty("editingSessions") List<EditingSession> editingSessions) {
            this.appkitApp = appkitApp;
            this.editingSessions = editingSessions == null ? new ArrayList<>() : editingSessions;
        }

        public AppkitApp getAppkitApp() {
            return appkitApp;
        }

        public List<EditingSession> getEditingSessions() {
            return editingSessions;
        }
    }
}
