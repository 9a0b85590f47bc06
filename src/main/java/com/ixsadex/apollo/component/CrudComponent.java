package com.ixsadex.apollo.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Component for CRUD (Create, Read, Update, Delete) operations.
 *
 * @param <E> the corresponding entity type
 */
public class CrudComponent<E extends Entity> {

    /**
     * Type of the corresponding entity
     */
    private final Class<E> entityClazz;

    /**
     * {@link Supplier<HttpServletResponse>} to access the current request's {@link HttpServletResponse}.
     */
    private final Supplier<HttpServletResponse> httpServletResponseSupplier;

    /**
     * {@link Supplier<UriInfo>} to access the current request's {@link UriInfo}.
     */
    private final Supplier<UriInfo> uriInfoSupplier;

    /**
     * {@link Supplier<AuthorizationContext>} to access the current authorization context.
     */
    private final Supplier<AuthorizationContext> authorizationContextSupplier;

    /**
     * {@link Supplier<ObjectMapper>} to access the current {@link ObjectMapper}.
     */
    private final Supplier<ObjectMapper> objectMapperSupplier;

    /**
     * {@link Supplier<LinkManager>} to access the {@link LinkManager}.
     */
    private final Supplier<LinkManager> linkManagerSupplier;

    /**
     * {@link Function<String, RESTError>} used to create utility {@link RESTError} instances in case of 404s (Not Found).
     */
    private final Function<String, RESTError> notFoundError;

    /**
     * Package-private constructor.
     *
     * @param entityClazz                      the corresponding entity type
     * @param httpServletResponseSupplier      a supplier to access the current request's {@link HttpServletResponse}
     * @param uriInfoSupplier                  a supplier to access the current request's {@link UriInfo}
     * @param authorizationContextSupplier     a supplier to get the current authorization context
     * @param objectMapperSupplier             a supplier to get the current {@link ObjectMapper}
     * @param linkManagerSupplier              a supplier to get the current {@link LinkManager}
     * @param notFoundError                    a function to create the utility {@link RESTError} instances in case of 404s (Not Found)
     */
    CrudComponent(Class<E> entityClazz,
                  Supplier<HttpServletResponse> httpServletResponseSupplier,
                  Supplier<UriInfo> uriInfoSupplier,
                  Supplier<AuthorizationContext> authorizationContextSupplier,
                  Supplier<ObjectMapper> objectMapperSupplier,
                  Supplier<LinkManager> linkManagerSupplier,
                  Function<String, RESTError> notFoundError) {
        // No argument is checked here. A null supplier fails only when the matching getter is
        // first called.
        this.entityClazz = entityClazz;
        this.httpServletResponseSupplier = httpServletResponseSupplier;
        this.uriInfoSupplier = uriInfoSupplier;
        this.authorizationContextSupplier = authorizationContextSupplier;
        this.objectMapperSupplier = objectMapperSupplier;
        this.linkManagerSupplier = linkManagerSupplier;
        this.notFoundError = notFoundError;
    }

    /**
     * Creates a suitable {@link CrudComponent} instance.
     *
     * @param entityClazz                   the corresponding entity type
     * @param objectMapperSupplier          a supplier to get the current {@link ObjectMapper}
     * @param linkManagerSupplier           a supplier to get the current {@link LinkManager}
     * @param httpServletResponseSupplier   a supplier to access the current request's {@link HttpServletResponse}
     * @param uriInfoSupplier               a supplier to access the current request's {@link UriInfo}
     * @param authorizationContextSupplier  a supplier to get the current authorization context
     * @param <E>                           the corresponding entity type
     * @return a suitable {@link CrudComponent} instance
     */
    public static <E extends Entity> CrudComponent<E> newCrudComponent(Class<E> entityClazz,
                                                                       Supplier<ObjectMapper> objectMapperSupplier,
                                                                       Supplier<LinkManager> linkManagerSupplier,
                                                                       Supplier<HttpServletResponse> httpServletResponseSupplier,
                                                                       Supplier<UriInfo> uriInfoSupplier,
                                                                       Supplier<AuthorizationContext> authorizationContextSupplier) {

        // The argument is the id of any entity of this type, despite the parameter name. For
        // example, id "abc" and a class named Foo give "Could not find entity with id=abc and
        // type=Foo".
        final Function<String, RESTError> notFoundError = (pipelineId) -> new RESTError(
                Response.Status.NOT_FOUND,
                Errors.WebApplication,
                "Could not find entity with id=" + pipelineId + " and type=" + entityClazz.getSimpleName());

        return new CrudComponent<>(entityClazz,
                                   httpServletResponseSupplier,
                                   uriInfoSupplier,
                                   authorizationContextSupplier,
                                   objectMapperSupplier,
                                   linkManagerSupplier,
                                   notFoundError);
    }

    /**
     * Creates a suitable {@link CrudComponent} instance.
     *
     * @param entityClazz                   the corresponding entity type
     * @param objectMapper                  the current object mapper
     * @param linkManager                   the link manager
     * @param httpServletResponseSupplier   a supplier to access the current request's {@link HttpServletResponse}
     * @param uriInfoSupplier               a supplier to access the current request's {@link UriInfo}
     * @param authorizationContextSupplier  a supplier to get the current authorization context
     * @param notFoundError                 the error to generate in case of a 404 (Not Found)
     * @param <E>                           the corresponding entity type
     * @return a suitable {@link CrudComponent} instance
     */
    public static <E extends Entity> CrudComponent<E> newCrudComponent(Class<E> entityClazz,
                                                                       ObjectMapper objectMapper,
                                                                       LinkManager linkManager,
                                                                       Supplier<HttpServletResponse> httpServletResponseSupplier,
                                                                       Supplier<UriInfo> uriInfoSupplier,
                                                                       Supplier<AuthorizationContext> authorizationContextSupplier,
                                                                       Function<String, RESTError> notFoundError) {

        // Fixed instances are wrapped in constant suppliers, so every call gets the same mapper
        // and link manager. The other factory instead asks its suppliers again on each use.
        return new CrudComponent<>(entityClazz,
                                   httpServletResponseSupplier,
                                   uriInfoSupplier,
                                   authorizationContextSupplier,
                                   () -> objectMapper,
                                   () -> linkManager,
                                   notFoundError);
    }

    /**
     * Gets the JSON schema of the current entity type.
     *
     * @param getEntitySchemaFunction the schema generator
     * @return the JSON schema of the current entity type
     */
    public final ObjectType getEntitySchema(Supplier<ObjectType> getEntitySchemaFunction) {
        return getEntitySchemaFunction.get();
    }

    /**
     * Lists all the entities, filtered by the current context (if any) and accessible to the user.
     *
     * @param getAllEntitiesFunction function that returns a list of all the available entities
     * @param resourceFunction function that returns the corresponding fusion resource of an entity
     * @return the list
     * @throws RESTError
     */
    public final List<E> getAllEntities(CrudSupplier<List<E>> getAllEntitiesFunction,
                                        Function<E, FusionResource> resourceFunction) throws RESTError {

        final Predicate<E> contextFilter;
        // The presence of the "context" key alone switches on context filtering. With no such key,
        // only the authorization filter below applies.
        if (getUriInfo().getQueryParameters().containsKey("context")) {
            contextFilter = (pipeline) -> {
                FusionResource pipelineResource = FusionResource.of(pipeline);
                // The query parameter is re-read and parsed inside the lambda, so this runs once
                // for every entity that reaches the context filter.
                FusionResource contextResource = FusionResource
                        .fromString(getUriInfo().getQueryParameters().getFirst("context"));

                // A context whose type is NULL keeps only entities with no InContextOf link at
                // all, in either direction. Any other context keeps only entities that have an
                // InContextOf link to that exact resource.
                if (contextResource.getType().equals(FusionResourceType.NULL)) {
                    return getLinkManager()
                            .getLinksInvolving(pipelineResource)
                            .noneMatch(link -> link.getLinkType().equals(LinkType.InContextOf));
                } else {
                    return getLinkManager().hasLink(pipelineResource, contextResource, LinkType.InContextOf);
                }
            };
        } else {
            // Without a context parameter every authorized entity is kept.
            contextFilter = (pipeline) -> true;
        }

        // The authorization filter comes before the context filter. Because the stream is lazy,
        // link lookups run only for entities the user may access.
        return getAllEntitiesFunction
                .get()
                .stream()
                .filter(pipeline -> getAuthorizationContext().isAuthorized(resourceFunction.apply(pipeline)))
                .filter(contextFilter)
                .collect(Collectors.toList());
    }

    /**
     * Validates an entity. Throws a {@link com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError} in
     * case of failure, returns the successful {@link ValidationResult} in case of success.
     *
     * @return the successful {@link ValidationResult}
     * @throws RESTError
     */
    ValidationResult validateEntity(E entity) throws RESTError {
        SchemaValidator validator = new SchemaValidator(getObjectMapper());

        // The runtime class is used, not entityClazz, so fields declared on a subclass are part of
        // the generated schema.
        Class<?> clazz = entity.getClass();
        // Schema generation is outside the try block, so its exceptions propagate as thrown and
        // are not turned into a 500.
        ObjectType schema = SchemaGenerator.processObject(clazz);

        try {
            ValidationResult result = validator.validate(entity, schema);
            if (!result.isValid()) {
                throw new RESTValidationError(result.getErrors());
            }
            return result;
        } catch (RESTValidationError e) {
            throw e;
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    /**
     * Returns the {@link HttpServletResponse} from the supplier
     *
     * @return the {@link HttpServletResponse} from the supplier
     */
    protected HttpServletResponse getHttpServletResponse() {
        // Each getter calls its supplier on every use rather than caching the result. This lets
        // one component instance serve values that change per request.
        return httpServletResponseSupplier.get();
    }

    /**
     * Returns the {@link UriInfo} from the supplier
     *
     * @return the {@link UriInfo} from the supplier
     */
    protected UriInfo getUriInfo() {
        return uriInfoSupplier.get();
    }

    /**
     * Returns the {@link AuthorizationContext} from the supplier
     *
     * @return the {@link AuthorizationContext} from the supplier
     */
    protected AuthorizationContext getAuthorizationContext() {
        return authorizationContextSupplier.get();
    }

    /**
     * Returns the {@link LinkManager} from the supplier
     *
     * @return the {@link LinkManager} from the supplier
     */
    protected LinkManager getLinkManager() {
        return linkManagerSupplier.get();
    }

    /**
     * Returns the {@link ObjectMapper} from the supplier
     *
     * @return the {@link ObjectMapper} from the supplier
     */
    protected ObjectMapper getObjectMapper() {
        return objectMapperSupplier.get();
    }

    /**
     * These interfaces mirror the java.util.function types but may throw the checked RESTError.
     * This lets callers pass lambdas that fail with a REST error without wrapping it.
     */
    @FunctionalInterface
    public interface CrudConsumer<T> {
        void send(T t) throws RESTError;
    }

    @FunctionalInterface
    public interface CrudSupplier<R> {
        R get() throws RESTError;
    }

    @FunctionalInterface
    public interface CrudBiFunction<T, U, R> {
        R apply(T t, U u) throws RESTError;
    }

    @FunctionalInterface
    public interface CrudFunction<T, R> {
        R apply(T t) throws RESTError;
    }
}
