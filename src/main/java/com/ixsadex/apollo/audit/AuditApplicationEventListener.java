/*
 * Audits JAX-RS calls by listening to Jersey request events and passing each audited call to
 * AuditComponent.log. onRequest screens every incoming request against the component's global and
 * internal-traffic switches and returns null to skip it, or a per-request listener otherwise. That
 * listener reads the @Audit settings when the resource method starts, buffering the request body
 * if asked. When the request finishes or its exception mapping finishes, it serializes the
 * response entity with Jersey's own writers and sends both bodies to the component. Logging
 * depends on RESOURCE_METHOD_START having fired first, because the finish handler returns early
 * while no annotation has been resolved.
 */
package com.ixsadex.apollo.audit;

import com.google.common.base.Optional;
import com.ixsadex.apollo.component.AuditComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.ext.MessageBodyWriter;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.message.MessageBodyWorkers;
import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditApplicationEventListener implements ApplicationEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(AuditApplicationEventListener.class);

    private final AuditComponent auditComponent;
    private final MessageBodyWorkers messageBodyWorkers;

    @Inject
    public AuditApplicationEventListener(AuditComponent auditComponent,
                                         MessageBodyWorkers messageBodyWorkers) {
        this.auditComponent = auditComponent;
        this.messageBodyWorkers = messageBodyWorkers;
    }

    @Override
    public void onEvent(ApplicationEvent event) {
        LOG.info("Jersey event listener that audits all requests has started");
    }

    /**
     * Returning null attaches no per-request listener, so requests screened out here cost nothing
     * further. Both checks run once, when the request arrives, so a config change mid-request does
     * not affect it.
     */
    @Override
    public RequestEventListener onRequest(RequestEvent requestEvent) {

        // not enabled at all or disabled via config
        if (!auditComponent.enabled())
            return null;

        // trying to log internal traffic when internal logging is disabled
        if (!auditComponent.internalEnabled() &&
               AuditComponent.AUDIT_HEADER_INTERNAL.equals(requestEvent.getContainerRequest().getRequestHeaders().getFirst(AuditComponent.AUDIT_HEADER))) {

            // Internal calls are recognised only when the first value of the audit header exactly
            // equals AUDIT_HEADER_INTERNAL.
            LOG.debug("Skip logging API call to "+requestEvent.getUriInfo().getPath()+" since it is internal request");
            return null;
        }

        LOG.trace("Processing RequestEvent: type = "+requestEvent.getType()+", uri = "+requestEvent.getUriInfo().getPath());
        return new RequestEventListener() {

            // Per-request state. Jersey delivers all events of one request to this instance, so
            // the fields carry data from method start to finish.
            private Method javaMethod;
            private Audit audit;
            // Set when the listener is built at request arrival, so the logged duration covers
            // matching, the resource call and response handling.
            private long reqTimestamp = System.currentTimeMillis();
            private Optional<byte[]> requestEntity = Optional.absent();

            @Override
            public void onEvent(RequestEvent event) {
                switch(event.getType()) {
                    case RESOURCE_METHOD_START:
                        javaMethod = event.getUriInfo().getMatchedResourceMethod().getInvocable().getDefinitionMethod();
                        audit = resolveAuditAnnotation(javaMethod);
                        // The body must be captured before the resource method reads the entity
                        // stream, which is why this happens at method start.
                        if (audit.enabled() && audit.inputEntity()) {
                            requestEntity = captureRequestEntity(event);
                        }
                        break;
                    case FINISHED:
                    // Either event triggers logging. Both reuse the request body captured earlier.
                    case EXCEPTION_MAPPING_FINISHED:
                        // Still null when no resource method was matched, for example a request
                        // that never reached a resource, so nothing is logged.
                        if (audit == null)
                            return;
                        if (!audit.enabled()) {
                            LOG.debug("Skip logging API call to "+requestEvent.getUriInfo().getPath()+" since it is disabled by annotation");
                            return;
                        }
                        if (event.getContainerResponse() == null)
                            return; // no response to log, so skip it

                        Optional<byte[]> resp = Optional.absent();
                        if (audit.outputEntity())
                            resp = captureResponseEntity(event);

                        LOG.debug("Logging API call to "+requestEvent.getUriInfo().getPath());
                        auditComponent.log(event.getUriInfo(), requestEntity, event.getContainerRequest(), reqTimestamp, resp, event.getContainerResponse());
                        break;
                }
            }

            // The method-level annotation wins over the class-level one. With neither present, the
            // default enables auditing of both bodies.
            private Audit resolveAuditAnnotation(Method javaMethod) {
                Audit res = javaMethod.getAnnotation(Audit.class);
                if (res == null) {
                    res = javaMethod.getDeclaringClass().getAnnotation(Audit.class);
                    if (res == null) {
                        res = defaultAnnotation;
                    }
                }
                return res;
            }

            private String getMethodName() {
                if (javaMethod != null) {
                    return String.format("%s#%s",javaMethod.getDeclaringClass().getSimpleName(), javaMethod.getName());
                }
                return "unknown#unknown";
            }

            // Reading the entity drains the stream, so the bytes are put back as a
            // ByteArrayInputStream and the resource method still sees the full body. Returns
            // absent when there is no request or no entity, or when reading fails.
            private Optional<byte[]> captureRequestEntity(RequestEvent event) {
                if (event.getContainerRequest() != null && event.getContainerRequest().hasEntity()) {
                    InputStream stream = event.getContainerRequest().getEntityStream();
                    try {
                        byte[] content = IOUtils.toByteArray(stream);
                        event.getContainerRequest().setEntityStream(new ByteArrayInputStream(content));
                        return Optional.of(content);
                    } catch (IOException e) {
                        LOG.warn("Could not read request entity stream for "+getMethodName(), e);
                    }
                }
                return Optional.absent();
            }

            // Re-serializes the entity into memory with the writer Jersey selects for the same
            // class, generic type, method annotations and media type. A fresh empty header map is
            // used, so headers the writer sets do not reach the real response. Uses javaMethod,
            // which is set at method start.
            private Optional<byte[]> captureResponseEntity(RequestEvent event) {
                if (event.getContainerResponse().hasEntity()) {
                    MessageBodyWriter writer = messageBodyWorkers.getMessageBodyWriter(event.getContainerResponse().getEntityClass(),
                            event.getContainerResponse().getEntityType(), javaMethod.getAnnotations(),
                            event.getContainerResponse().getMediaType());
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        writer.writeTo(event.getContainerResponse().getEntity(), event.getContainerResponse().getEntityClass(),
                                event.getContainerResponse().getEntityType(), javaMethod.getAnnotations(),
                                event.getContainerResponse().getMediaType(), new MultivaluedHashMap<>(), bos);
                        return Optional.of(bos.toByteArray());
                    } catch (WebApplicationException | IOException e) {
                        // just a warning as failure to log a response body shouldn't impact the application
                        LOG.warn("Could not serialize output entity for "+getMethodName(), e);
                    }
                }
                return Optional.absent();
            }
        };
    }

    private static final Audit defaultAnnotation = new Audit() {

        @Override
        public Class<? extends Annotation> annotationType() {
            return Audit.class;
        }

        @Override
        public boolean outputEntity() {
            return true;
        }

        @Override
        public boolean inputEntity() {
            return true;
        }

        @Override
        public boolean enabled() {
            return true;
        }
    };
}
