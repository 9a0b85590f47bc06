/*
 * Declares the REST interface of the registration service under /registration, whose one GET
 * returns the registration details as an open JSON object.
 */
package com.ixsadex.apollo.client.resources;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ServiceName("registration")
@Path("/registration")
public interface RegistrationClientResource extends AbstractClientResource {

    /**
     * The registration details the installation was registered with.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    RegistrationData get() throws RESTError;

    /**
     * Free-form registration properties, such as company and contact details.
     */
    class RegistrationData {
        /**
         * LinkedHashMap keeps the properties in the order they were set, so serializing writes the
         * keys back in the order they were read.
         */
        private final Map<String, Object> properties = new LinkedHashMap<>();

        @JsonAnyGetter
        public Map<String, Object> getProperties() {
            return properties;
        }

        /**
         * The class has no named properties, so Jackson routes every JSON property here. A
         * repeated name keeps the last value.
         */
        @JsonAnySetter
        public void setProperty(String name, Object value) {
            properties.put(name, value);
        }
    }
}
