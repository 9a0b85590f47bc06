/*
 * Serves the gRPC calls that create, read, update, list, delete and validate connector
 * configurations, and the calls that report info on registered plugins. The public methods read
 * the request and check the plugin registry by config type. They hand storage to the configuration
 * service and answer through the stream observer, either with one response followed by onCompleted
 * or with onError. Add and validate-only calls share validate, which checks the type, may strip
 * unknown properties, assigns an id, runs schema, required and undefined-property checks, asks the
 * plugin, checks pipeline and parser ids, and finally fills schema defaults. Configs sent back
 * after add, get, list and update go through redact first.
 */
package com.ixsadex.fusion.service.connector.controller.endpoints;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.InvalidConnectorConfigException;
import com.ixsadex.fusion.connector.plugin.api.store.ConnectorDataStoreFactory;
import com.ixsadex.fusion.schema.SchemaValidator;
import com.ixsadex.fusion.schema.ValidationError;
import com.ixsadex.fusion.schema.types.AnyType;
import com.ixsadex.fusion.schema.types.ObjectType;
import com.ixsadex.fusion.service.FusionIndexPipelineClient;
import com.ixsadex.fusion.service.FusionParsersClient;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.client.connectors.ErrorConverter;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserver;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.connector.ProtectedStringsVisitors;
import com.ixsadex.fusion.service.connector.configuration.ConnectorConfigurationService;
import com.ixsadex.fusion.service.connector.configuration.ServiceMethodHelpers;
import com.ixsadex.fusion.service.exception.GrpcServiceException;
import com.ixsadex.fusion.service.proto.connector.ConnApiProto;
import com.ixsadex.fusion.service.proto.connector.ConnectorCommonProto;
import com.ixsadex.fusion.service.spi.ServiceContext;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
* ConfigEndpoints
*
* gRPC endpoints for managing and validating connector configurations
*/
public class ConfigEndpoints{
    private static final Logger logger = LogManager.getLogger(ConfigEndpoints.class);
    @SuppressWarnings("unused")
    private final ExecutorService executor;
    private final ChannelFactory channelFactory;
    /**
     * Registry of connected plugins keyed by config type; consulted to see whether a type is
     * served, to fetch its schema, to read plugin info and to send the plugin a validation call.
     */
    private final ConnectorServerStreamObserverRegistry activePlugins;
    private final ConnectorConfigurationService configurationService;


    private final LinkManager linkManager;
    private final FusionIndexPipelineClient fusionIndexPipelines;
    private final FusionParsersClient fusionParsersClient;
    /**
     * Used only by removeConfig, to build the data store of a deleted config so it can be
     * destroyed.
     */
    private final ConnectorDataStoreFactory dataStoreFactory;

    @Inject
    public ConfigEndpoints(final ExecutorService executor, final ServiceContext serviceContext,
                           final ConnectorServerStreamObserverRegistry activePlugins,
                           final ConnectorConfigurationService configurationService,
                           final LinkManager linkManager,
                           final FusionIndexPipelineClient fusionIndexPipelines, final FusionParsersClient fusionParsersClient,
                           final ConnectorDataStoreFactory dataStoreFactory)
    {
        this.executor = executor;
        this.channelFactory = serviceContext.getChannelFactory();
        this.activePlugins = activePlugins;
        this.configurationService = configurationService;
        this.linkManager = linkManager;
        this.fusionIndexPipelines = fusionIndexPipelines;
        this.fusionParsersClient = fusionParsersClient;
        this.dataStoreFactory = dataStoreFactory;
    }

    /**
     * Creates a config for a type that has a registered plugin, otherwise answers NOT_FOUND.
     * Validation failures are not sent as gRPC errors: they come back as a normal response holding
     * only error entries, so callers must inspect the errors list to tell failure from success.
     */
    public void addConfig(final ConnApiProto.ApiAddConfigReq request, final StreamObserver<ConnApiProto.ApiGetOrAddConfigRes> responseObserver)
    {
        try{
            final ConnectorCommonProto.ConnectorConfig config = request.getConfig();
            if(!activePlugins.hasPluginListener(config.getType()))
            {
                responseObserver.onError(GrpcServiceException.createException(
                        Status.NOT_FOUND,
                        String.format("Config type '%s' does not match any registered plugins", config.getType()))
                );
                return;
            }

            final ConnectorConfig connectorConfig = ConfigConverter.toConnectorConfig(config);
            // Starts as null only so it can be assigned inside the try; the catch always returns,
            // so past that block it holds validate's result.
            ConnectorConfig validatedConfig = null;
            try{
                // validate works on connectorConfig itself: it may drop unknown properties, set an
                // id and add defaults, and then returns that same object.
                validatedConfig = this.validate(connectorConfig, request.getRemoveUnknownProps());
            } catch(InvalidConnectorConfigException e){
                final ConnApiProto.ApiGetOrAddConfigRes.Builder responseBuilder = ConnApiProto.ApiGetOrAddConfigRes.newBuilder();
                logger.warn("Found validation errors");
                // Every validation error collected by validate becomes one proto error entry in
                // the response.
                e.getErrors().forEach(error-> responseBuilder.addErrors(ErrorConverter.fromValidationError(error)));
                responseObserver.onNext(responseBuilder.build());
                responseObserver.onCompleted();
                return;
            }

            // The response is built from the value returned by create, not from validatedConfig.
            final ConnectorConfig response = configurationService.create(validatedConfig);
            final ConnectorConfig redactedConnectorConfig = configurationService.redact(response);
            responseObserver.onNext(ConnApiProto.ApiGetOrAddConfigRes.newBuilder()
                    .setConfig(ConfigConverter.toProtoConnectorConfig(redactedConnectorConfig))
                    .build());
            responseObserver.onCompleted();
        } catch(final Exception e){
            responseObserver.onError(e);
        }
    }

    /**
     * retrieve config
     *
     * @param request ConfigReadRequest specifies which configuration to read
     * @param responseObserver stream observer for ConfigReadResponse
     */
    public void getConfig(
            final ConnApiProto.ApiGetConfigReq request, final StreamObserver<ConnApiProto.ApiGetOrAddConfigRes> responseObserver)
    {
        try{
            // The redact overload taking an id both loads and redacts the config, so the stored
            // config never goes out unredacted here.
            final ConnectorConfig connectorConfig = configurationService.redact(request.getConfigId());
            responseObserver.onNext(ConnApiProto.ApiGetOrAddConfigRes.newBuilder()
                    .setConfig(ConfigConverter.toProtoConnectorConfig(connectorConfig))
                    .build());
            responseObserver.onCompleted();
        } catch(final Exception e){
            responseObserver.onError(e);
        }
    }

    /**
     * Remove the config specified in the request and destroy its data store
     *
     * @param request ApiRemoveConfigReq, the config_id to delete
     * @param responseObserver stream observer for ApiEmptyRes
     */
    public void removeConfig(final ConnApiProto.ApiRemoveConfigReq request, final StreamObserver<ConnApiProto.ApiEmptyRes> responseObserver)
    {
        final String configId = request.getConfigId();

        try{
            //Get config, delete it, then destroy the data store created for it
            final ConnectorConfig connectorConfig = configurationService.get(configId);
            configurationService.delete(configId);

            // Runs after the delete, so if destroy throws the config is already gone and the
            // client still receives onError.
            dataStoreFactory.create(connectorConfig).destroy();

            responseObserver.onNext(ConnApiProto.ApiEmptyRes.getDefaultInstance());
            responseObserver.onCompleted();
        } catch(Exception e){
            responseObserver.onError(e);
        }
    }

    /**
     * Updates a config whose type has an available plugin. Protected fields are merged with the
     * stored config before update, and the stored result is returned redacted. This path does not
     * call validate.
     */
    public void updateConfig(
            final ConnApiProto.ApiUpdateConfigReq request, final StreamObserver<ConnApiProto.ApiUpdateConfigRes> responseObserver)
    {
        ConnectorConfig config;
        try{
            // A conversion failure is logged and answered with INTERNAL before any registry or
            // storage access.
            config = ConfigConverter.toConnectorConfig(request.getConfig());
        } catch(final IOException e){
            responseObserver.onError(GrpcServiceException.logAndCreateException(
                    logger,
                    Status.INTERNAL,
                    e,
                    "Problem converting configuration",
                    e.getMessage()
            ));
            return;
        }

        // An empty schema means no plugin is available for the type, and the call ends with
        // NOT_FOUND.
        final Optional<ObjectType> maybeSchema = activePlugins.getSchema(config.getType());
        if(!maybeSchema.isPresent()){
            responseObserver.onError(GrpcServiceException.logAndCreateException(
                    logger,
                    Status.NOT_FOUND,
                    String.format("Plugin for type: '%s' is not available", config.getType())
            ));
            return;
        }
        final ObjectType schema = maybeSchema.get();

        try{
            // The merged config, not the raw request, is what update stores; the merge needs the
            // plugin schema and the config already stored under the same id.
            config = handleProtectedFields(config, schema);

            ConnectorConfig responseConfig = configurationService.update(config);
            responseConfig = configurationService.redact(responseConfig);
            responseObserver.onNext(
                    ConnApiProto.ApiUpdateConfigRes.newBuilder()
                                                   .setConfig(ConfigConverter.toProtoConnectorConfig(responseConfig))
                                                   .build()
            );
            responseObserver.onCompleted();
        } catch(final Exception e){
            responseObserver.onError(e);
        }
    }

    /**
     * retrieves all configRecords in the collection, specified in the request
     * <p>
     * Configs whose type has no registered plugin are skipped; the others are returned redacted.
     * </p>
     *
     * @param request GetAllRequest specifies a collection
     * @param responseObserver stream observer for GetAllResponse
     */
    public void getConfigs(
            final ConnApiProto.ApiGetConfigsReq request, final StreamObserver<ConnApiProto.ApiGetConfigsRes> responseObserver)
    {

        try{
            // Loads the configs of the requested collection through the shared helper.
            final List<ConnectorConfig> configurationsList =
                    ServiceMethodHelpers.getConnectorConfigsForCollection(configurationService, request.getCollection());

            final ConnApiProto.ApiGetConfigsRes.Builder builder = ConnApiProto.ApiGetConfigsRes.newBuilder();
            configurationsList.forEach(entry -> {
                if(!activePlugins.hasPluginListener(entry.getType())) //Filter out configs for which we don't have a plugin registered
                {return;}

                try{
                    builder.addConfig(ConfigConverter.toProtoConnectorConfig(configurationService.redact(entry)));
                } catch(final Exception e){
                    // The checked exception is wrapped so it can escape the lambda. The outer
                    // catch then turns it into INTERNAL, and the partly built response is
                    // discarded.
                    throw new RuntimeException(e); //Can't throw checked exceptions inside lambdas...
                }
            });

            responseObserver.onNext(builder.build());
            responseObserver.onCompleted();
        } catch(Exception e){
            responseObserver.onError(GrpcServiceException.logAndCreateException(logger,
                    Status.INTERNAL,
                    e,
                    "Error while reading configurations"));
        }
    }


    /**
     * Remove all connector configs, or only those of the collection given in the request
     *
     * @param request ApiRemoveConfigsReq, an optional collection
     * @param responseObserver stream observer for ApiRemoveConfigsRes
     */
    public void removeConfigs(
            final ConnApiProto.ApiRemoveConfigsReq request,
            final StreamObserver<ConnApiProto.ApiRemoveConfigsRes> responseObserver)
    {
        // With an empty collection every stored config is removed; otherwise only configs whose
        // collection id equals it. Proto string getters return an empty string when unset, so an
        // absent collection means all.
        try{
            //Get configs, delete them and collect the removed ids
            List<String> configsIdList = Lists.newArrayList();
            Stream<ConnectorConfig> configs = configurationService.getAll().stream();
            if(!Strings.isNullOrEmpty(request.getCollection())) {
                configs = configs.filter(config -> config.getCollectionId().equals(request.getCollection()));
            }

            // Deletes run one by one. If one fails, the wrapped exception stops the loop: earlier
            // deletions stay done, and the client gets UNKNOWN without the ids already removed.
            configs.forEach(config -> {
                try{
                    configurationService.delete(config.getId());
                    // An id is listed only after its delete has returned.
                    configsIdList.add(config.getId());
                } catch(final Exception e){
                    throw new RuntimeException(e);
                }
            });

            ConnApiProto.ApiRemoveConfigsRes resp =
                    ConnApiProto.ApiRemoveConfigsRes.newBuilder().addAllRemovedConfigIds(configsIdList).build();
            responseObserver.onNext(resp);
            responseObserver.onCompleted();
        } catch(final Exception ex){
            responseObserver.onError(
                    GrpcServiceException.createException(
                            Status.UNKNOWN, ex, "An error occurred while attempting to delete configs")
            );
        }
    }

    public void getInfo(final ConnApiProto.ApiInfoReq request, final StreamObserver<ConnApiProto.ApiInfoRes> responseObserver)
    {
        final String id = UUID.randomUUID().toString();
        final String connectorType = request.getType();

        // The type is checked for emptiness first, so a blank type gets INVALID_ARGUMENT rather
        // than NOT_FOUND.
        if(Strings.isNullOrEmpty(connectorType)){
            responseObserver.onError(
                    Status.INVALID_ARGUMENT.augmentDescription("Required param, 'type' is missing").asRuntimeException()
            );
            return;
        }

        if(!activePlugins.hasPluginListener(request.getType())){
            responseObserver.onError(Status.NOT_FOUND
                    .augmentDescription(String.format("Plugin of type: %s not found in registry", connectorType))
                    .asRuntimeException());
            return;
        }

        // Several listeners may be registered for one type; the info of the first in the list is
        // returned.
        responseObserver.onNext(ConnApiProto.ApiInfoRes
                .newBuilder()
                .setPluginInfo(activePlugins.getPluginListeners().get(request.getType()).get(0).getInfo())
                .build());
        responseObserver.onCompleted();
    }


    /**
     * Runs the same validate as addConfig but stores nothing and does not check for a plugin
     * first, so an unknown or blank type comes back as a validation error, not NOT_FOUND. The
     * response carries either the validated config, with its generated id and defaults, or the
     * error list, never both.
     */
    public void validateConfig(final ConnApiProto.ApiAddConfigReq request, final StreamObserver<ConnApiProto.ApiGetOrAddConfigRes> responseObserver)
    {
        try{
            final ConnectorConfig config = ConfigConverter.toConnectorConfig(request.getConfig());
            final ConnApiProto.ApiGetOrAddConfigRes.Builder responseBuilder = ConnApiProto.ApiGetOrAddConfigRes.newBuilder();
            try{
                final ConnectorConfig validatedConfig = this.validate(config, request.getRemoveUnknownProps());
                responseBuilder.setConfig(ConfigConverter.toProtoConnectorConfig(validatedConfig));
            } catch(InvalidConnectorConfigException e){
                logger.warn("Found validation errors");
                e.getErrors().forEach(error-> responseBuilder.addErrors(ErrorConverter.fromValidationError(error)));
            }
            responseObserver.onNext(responseBuilder.build());
            responseObserver.onCompleted();
        } catch(final Exception e){
            // Only failures outside validation, such as conversion or response building, reach
            // this catch, where they are logged and passed to onError.
            logger.error("error", e);
            responseObserver.onError(e);
        }
    }

    private ConnectorConfig handleProtectedFields(ConnectorConfig newConfig, ObjectType schema) throws Exception {
        // Looks up the stored config with the same id as the incoming one. How the two are
        // combined for protected fields is decided by ProtectedStringsVisitors.handleUpdate using
        // the schema.
        ConnectorConfig existingConfig =
                ServiceMethodHelpers.getConnectorConfig(configurationService, newConfig.getId());
        return ProtectedStringsVisitors.handleUpdate(newConfig, existingConfig, schema);
    }

    /**
     * retrieve the info for all the registered plugins
     *
     * @param request ApiInfosReq, an empty message
     * @param responseObserver stream observer for ApiInfosRes
     */
    public void getInfos(final ConnApiProto.ApiInfosReq request, final StreamObserver<ConnApiProto.ApiInfosRes> responseObserver)
    {
        // One info per registered type, taken from the first listener. Types whose listener list
        // is empty are skipped, so the list can be shorter than the registry's key set.
        final ConnApiProto.ApiInfosRes.Builder infos = ConnApiProto.ApiInfosRes.newBuilder();

        activePlugins.getPluginListeners()
                     .entrySet()
                     .stream()
                     .filter(v -> !v.getValue().isEmpty())
                     .forEach(entry -> infos.addPluginInfo(entry.getValue().get(0).getInfo()));
        responseObserver.onNext(infos.build());
        responseObserver.onCompleted();
    }

    /**
     * Makes sure the connectorConfig's properties are valid for the schema of its plugin type.
     *
     * @param connectorConfig the connectorConfig to validate
     * @param removeUnknown whether properties unknown to the schema are removed
     * @return the validated config, with defaults filled in
     * @throws Exception if the config is invalid or the plugin call fails
     */
    @SuppressWarnings({"OptionalUsedAsFieldOrParameterType", "unchecked"})
    protected ConnectorConfig validate(final ConnectorConfig connectorConfig, final boolean removeUnknown) throws Exception
    {
        // Errors build up across stages, and the method throws at set checkpoints: after the type
        // check, after the schema check, after the required and undefined checks, and after the
        // plugin, pipeline and parser checks. So the plugin call and remote lookups run only when
        // the local checks passed.
        final List<ValidationError> errors = new ArrayList<>();
        // Removals and defaults below are applied to this map, and the method returns
        // connectorConfig itself, so the result relies on this map being the config's own property
        // data.
        final Map<String, Object> configProperties = connectorConfig.getProperties()._data();
        final String type = connectorConfig.getType();

        // Handle cases where plugin type not specified or not available
        if(Strings.isNullOrEmpty(type)){
            // A missing type is reported against the field "type" with code value.not.allowed, the
            // same code as an unserved type but with a different exception message.
            errors.add(new ValidationError("type", type, "value.not.allowed"));
            throw new InvalidConnectorConfigException("Invalid configuration type", errors);
        }

        if(!activePlugins.hasPluginListener(type)){
            errors.add(new ValidationError("type", type, "value.not.allowed"));
            throw new InvalidConnectorConfigException(String.format("Unsupported configuration type: [%s]", type), errors);
        }

        final ObjectType schema = activePlugins.getSchema(type).get();// checked above
        // The plugin schema is an object whose "properties" entry is itself an object schema
        // listing the allowed config properties, with their required set and defaults; the cast
        // assumes that shape.
        ObjectType schemaPropertiesObjectType = (ObjectType)schema.getProperties().get("properties");
        final Map<String, AnyType> schemaProperties = schemaPropertiesObjectType.getProperties();


        if(removeUnknown){
            // Removal goes through the iterator because removing from the map while looping over
            // its entry set would break the iteration.
            for(Iterator<Map.Entry<String, Object>> iterator = configProperties.entrySet().iterator(); iterator.hasNext();){
                Map.Entry<String, Object> configEntry = iterator.next();
                String configProperty = configEntry.getKey();
                // Example: schema properties {url, depth}, config properties {url, foo}. With
                // removeUnknown, foo is dropped here; without it, foo survives and is later
                // reported as properties.foo with value.not.allowed.
                if(!schemaProperties.containsKey(configProperty)){
                    logger.info("Removing unknown property: [{}]", configProperty);
                    iterator.remove();
                }
            }
        }

        if(Strings.isNullOrEmpty(connectorConfig.getId())){
            // The generated id is a UUID with its dashes stripped, 32 hex characters. It is set
            // before the schema check and the plugin call, so both see an id.
            connectorConfig._data().put("id", UUID.randomUUID().toString().replaceAll("-",""));
        }

        // JSON Schema verification of properties
        try{
            // The validator checks the whole config data against the full plugin schema, not only
            // the properties map.
            final SchemaValidator schemaValidator = new SchemaValidator(schema, connectorConfig._data());
            schemaValidator.validate();

            if(!schemaValidator.isValid()){
                for(ValidationError err : schemaValidator.getValidationErrors()){
                    final ValidationError err1;
                    if(err.exception.isPresent()){
                        // Each schema error field gets the "properties." prefix, so a field
                        // "depth" is reported as "properties.depth"; any attached exception is
                        // carried over.
                        err1 = new ValidationError("properties." + err.field, err.value, err.error, err.exception.get());
                    } else{
                        err1 = new ValidationError("properties." + err.field, err.value, err.error);
                    }
                    errors.add(err1);
                }
                throw new InvalidConnectorConfigException("Invalid schema", errors);
            }
        } catch(InvalidConnectorConfigException e){
            // Rethrown as is, so the schema errors are not folded into the generic
            // validator-failure error below.
            throw e;
        } catch(Exception e){
            // Any other failure inside the validator becomes a single error on the field
            // "validation" that holds the exception text.
            errors.add(new ValidationError("validation", "value.not.allowed", e.toString()));
            throw new InvalidConnectorConfigException("Error when validating schema", errors);
        }

        // Now Connector Service schema validation of properties
        final Set<String> requiredProps = schemaPropertiesObjectType.getRequired();
        // Presence is checked by key only, so a required key mapped to null counts as present; a
        // missing one is reported with a null value and value.required.
        requiredProps.forEach(required -> {
            if(!configProperties.containsKey(required)){
                errors.add(new ValidationError("properties." + required, null, "value.required"));
            }
        });

        // A copy is taken so the set difference does not change the config's own keys. When
        // removeUnknown was set, unknown keys are already gone and this set ends up empty.
        final Set<String> notDefinedProperties = new HashSet<>(configProperties.keySet());
        schemaProperties.keySet().forEach(schemaProperty -> notDefinedProperties.remove(schemaProperty));

        if(!notDefinedProperties.isEmpty()){
            notDefinedProperties.forEach(notDefinedProperty -> errors.add(new ValidationError("properties." + notDefinedProperty, null, "value.not.allowed")));
        }

        if(!errors.isEmpty()) {throw new InvalidConnectorConfigException("Connector config not valid", errors);}

        // get validation from the properties from the plugin, using the plugin
        try{
            // Each plugin validation call gets its own random request id.
            final String requestId = UUID.randomUUID().toString();
            final ConnApiProto.ApiCall pluginValidateReq = ConnApiProto.ApiCall.newBuilder()
                                                                               .setRequestId(requestId)
                                                                               .setValidateConfigReq(
                                                                                       ConnApiProto.PluginValidateConfigReq.newBuilder()
                                                                                                                           .setConnectorConfig(
                                                                                                                                   ConfigConverter.toProtoConnectorConfig(connectorConfig))
                                                                                                                           .build()
                                                                               )
                                                                               .build();

            // Sends the call to a plugin of this type and waits for one reply. Plugin errors are
            // added to the list but not thrown yet, so pipeline and parser problems are reported
            // along with them.
            final ConnApiProto.PluginCall pluginResponse = activePlugins.sendAndGetOne(type, pluginValidateReq);
            if(pluginResponse.getValidateConfigRes().getErrorsCount() > 0){
                logger.info("Plugin validation found configuration errors");
                pluginResponse.getValidateConfigRes()
                              .getErrorsList()
                              .forEach(pluginValidateError -> errors.add(new ValidationError(pluginValidateError.getField(),
                                                                                             pluginValidateError.getValue(),
                                                                                             pluginValidateError.getErrorMessage()
                              )));
            } else{
                logger.info("Plugin did not report validation errors");
            }
        } catch(Exception e){
            throw e;
        }

        // make sure pipeline exists
        this.validatePipelineId(connectorConfig.getPipelineId(), errors);

        // parserId is optional; must be validated if present
        if (! Strings.isNullOrEmpty(connectorConfig.getParserId())) {
            this.validateParserId(connectorConfig.getParserId(), errors);
        }

        if(!errors.isEmpty()) {throw new InvalidConnectorConfigException("Connector config not valid", errors);}

        /* Set defaults */
        schemaPropertiesObjectType.getProperties().entrySet().forEach(entry -> {
            if(!configProperties.containsKey(entry.getKey()) && entry.getValue().getDefaultValue() != null){
                configProperties.put(entry.getKey(), entry.getValue().getDefaultValue());
            }
        });

        return connectorConfig;
    }

    void validatePipelineId(String pipelineId, List<ValidationError> errors) {
            // Asks the pipeline service for the pipeline's definition. Any unsuccessful response
            // adds an error on properties.pipelineId with the service's error message; nothing is
            // thrown, so the caller decides when to fail.
            final FusionValueResponse<IndexPipelineDefinition> response =
                    this.fusionIndexPipelines.getPipelineConfiguration(pipelineId);
            logger.debug("Checked pipelineId existence '{}' - status response: {}", pipelineId, response.getStatus().getStatusCode());

            if(response.isSuccessful()){
                return;
            } else{
                final String errorMessage = String.format("Error validating pipelineId:  %s", response.getError().getMessage());
                errors.add(new ValidationError("properties.pipelineId", pipelineId, errorMessage));
            }
    }

    /**
     * check if parserId exists within Fusion; add error to errors if it does not.
     *
     * @param parserId the parserId to be validated
     * @param errors the List of ValidationErrors that will be added to if there is a problem
     */
    void validateParserId(String parserId, List<ValidationError> errors) {
        final FusionValueResponse<ParserConfig> response = this.fusionParsersClient.getParserConfiguration(parserId);
        logger.debug("Checked parserId existence '{}' - status response: {}", parserId, response.getStatus().getStatusCode());

        // Works like validatePipelineId: a successful lookup adds nothing, and any other response
        // adds one error on properties.parserId.
        if(response.isSuccessful()){
            return;
        } else{
            final String errorMessage = String.format("Error validating parserId: %s", response.getError().getMessage());
            errors.add(new ValidationError("properties.parserId", parserId, errorMessage));
        }
    }
}
