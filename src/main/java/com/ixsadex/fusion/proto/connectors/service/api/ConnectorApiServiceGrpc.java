/*
 * Defines the client and server bindings for a gRPC service of thirteen unary calls, each taking
 * one protobuf request from ApiProtos and returning one response. Each call has a cached
 * MethodDescriptor, built on first use, that fixes its path, its request and response marshallers
 * and its link to the protobuf schema. Every stub, the server base class and the service
 * descriptor fetch these descriptors through the same static getters. Clients get an async,
 * blocking or future stub over a Channel, and that stub starts calls with those descriptors.
 * Servers subclass ConnectorApiServiceImplBase, whose bindService sends each incoming call through
 * a MethodHandlers instance, keyed by an integer id, back to the overridden method.
 */
package com.ixsadex.fusion.proto.connectors.service.api;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 * Serves only as a container for static members and nested types. Its only mutable state is
 * fourteen volatile descriptor fields, thirteen per call plus one for the whole service, each set
 * at most once while holding the lock on this class object.
 */
public final class ConnectorApiServiceGrpc {

  /**
   * Private and empty, so the class cannot be instantiated and everything is reached through
   * static methods.
   */
  private ConnectorApiServiceGrpc() {}

  /**
   * This is the fully qualified service name used as the prefix of every method path, for example
   * "ixsadex.connectors.service.api.ConnectorApiService/GetInfo". Client and server must agree
   * on it exactly.
   */
  public static final String SERVICE_NAME = "ixsadex.connectors.service.api.ConnectorApiService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<ApiProtos.InfoReq,
      ApiProtos.InfoRes> getGetInfoMethod;

  /**
   * The annotation repeats, in compile-time form, the path, message types and unary kind that the
   * builder below sets at run time, so the two must be changed together.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetInfo",
      requestType = ApiProtos.InfoReq.class,
      responseType = ApiProtos.InfoRes.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiProtos.InfoReq,
      ApiProtos.InfoRes> getGetInfoMethod() {
    // Reads the volatile field once into a local, so once the descriptor is built the common path
    // costs a single volatile read and returns that same value.
    io.grpc.MethodDescriptor<ApiProtos.InfoReq, ApiProtos.InfoRes> getGetInfoMethod;
    // First check without the lock: once the descriptor exists, callers never contend for the
    // class monitor.
    if ((getGetInfoMethod = ConnectorApiServiceGrpc.getGetInfoMethod) == null) {
      // The lock is the class object, shared by every descriptor getter and by
      // getServiceDescriptor; Java monitors are reentrant, so getServiceDescriptor can call these
      // getters while it already holds the lock.
      synchronized (ConnectorApiServiceGrpc.class) {
        // Re-reads under the lock because another thread may have built and stored the descriptor
        // between the first check and taking the monitor; without this, two different descriptors
        // for one call could be created and handed out.
        if ((getGetInfoMethod = ConnectorApiServiceGrpc.getGetInfoMethod) == null) {
          // The field is assigned only after build() returns a complete object, and the volatile
          // write makes it visible to threads on the unlocked path. generateFullMethodName joins
          // service and method with a slash, giving
          // "ixsadex.connectors.service.api.ConnectorApiService/GetInfo"; this service string is
          // written out rather than taken from SERVICE_NAME, so the two must stay equal. The
          // marshallers parse and serialize through the default message instances,
          // setSampledToLocalTracing flags the call for local trace sampling, and the supplier
          // finds the proto method named "GetInfo".
          ConnectorApiServiceGrpc.getGetInfoMethod = getGetInfoMethod = 
              io.grpc.MethodDescriptor.<ApiProtos.InfoReq, ApiProtos.InfoRes>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "ixsadex.connectors.service.api.ConnectorApiService", "GetInfo"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.InfoReq.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.InfoRes.getDefaultInstance()))
              .setSchemaDescriptor(new ConnectorApiServiceMethodDescriptorSupplier("GetInfo"))
              .build();
        }
      }
    }
    // Returns the local copy instead of reading the field a second time, so the caller gets
    // exactly the instance this call observed or built.
    return getGetInfoMethod;
  }

  /**
   * Cached descriptor for GetInfos, null until getGetInfosMethod first runs; volatile, so the
   * unlocked read there sees either null or a fully built object.
   */
  private static volatile io.grpc.MethodDescriptor<ApiProtos.InfosReq,
      ApiProtos.InfosRes> getGetInfosMethod;

  /**
   * Mirrors the builder below: the path ends in "/GetInfos", InfosReq goes in, InfosRes comes out,
   * and the call is unary.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetInfos",
      requestType = ApiProtos.InfosReq.class,
      responseType = ApiProtos.InfosRes.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiProtos.InfosReq,
      ApiProtos.InfosRes> getGetInfosMethod() {
    io.grpc.MethodDescriptor<ApiProtos.InfosReq, ApiProtos.InfosRes> getGetInfosMethod;
    // Same double-checked pattern as getGetInfoMethod: an unlocked read, then a re-check under the
    // lock before building.
    if ((getGetInfosMethod = ConnectorApiServiceGrpc.getGetInfosMethod) == null) {
      synchronized (ConnectorApiServiceGrpc.class) {
        if ((getGetInfosMethod = ConnectorApiServiceGrpc.getGetInfosMethod) == null) {
          // Builds the GetInfos descriptor. Both the name given to generateFullMethodName and the
          // name given to the schema supplier must read "GetInfos": the first forms the wire path
          // and the second finds the proto method.
          ConnectorApiServiceGrpc.getGetInfosMethod = getGetInfosMethod = 
              io.grpc.MethodDescriptor.<ApiProtos.InfosReq, ApiProtos.InfosRes>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "ixsadex.connectors.service.api.ConnectorApiService", "GetInfos"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.InfosReq.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.InfosRes.getDefaultInstance()))
              .setSchemaDescriptor(new ConnectorApiServiceMethodDescriptorSupplier("GetInfos"))
              .build();
        }
      }
    }
    return getGetInfosMethod;
  }

  /**
   * Cached AddConfig descriptor. Its response type is GetConfigRes, the message that GetConfig and
   * UpdateConfig also return, so a change to that message alters all three calls.
   */
  private static volatile io.grpc.MethodDescriptor<ApiProtos.AddConfigReq,
      ApiProtos.GetConfigRes> getAddConfigMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "AddConfig",
      requestType = ApiProtos.AddConfigReq.class,
      responseType = ApiProtos.GetConfigRes.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiProtos.AddConfigReq,
      ApiProtos.GetConfigRes> getAddConfigMethod() {
    io.grpc.MethodDescriptor<ApiProtos.AddConfigReq, ApiProtos.GetConfigRes> getAddConfigMethod;
    // Lock-free fast path; the monitor is taken only while this field is still null.
    if ((getAddConfigMethod = ConnectorApiServiceGrpc.getAddConfigMethod) == null) {
      synchronized (ConnectorApiServiceGrpc.class) {
        if ((getAddConfigMethod = ConnectorApiServiceGrpc.getAddConfigMethod) == null) {
          // Builds the AddConfig descriptor with path
          // "ixsadex.connectors.service.api.ConnectorApiService/AddConfig"; the response
          // marshaller parses GetConfigRes, not a message of its own.
          ConnectorApiServiceGrpc.getAddConfigMethod = getAddConfigMethod = 
              io.grpc.MethodDescriptor.<ApiProtos.AddConfigReq, ApiProtos.GetConfigRes>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "ixsadex.connectors.service.api.ConnectorApiService", "AddConfig"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.AddConfigReq.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.GetConfigRes.getDefaultInstance()))
              .setSchemaDescriptor(new ConnectorApiServiceMethodDescriptorSupplier("AddConfig"))
              .build();
        }
      }
    }
    // Returns the built or cached AddConfig descriptor; after the first call it is the same object
    // every time.
    return getAddConfigMethod;
  }

  /**
   * Cached UpdateConfig descriptor, written once while holding the class lock and read without the
   * lock afterwards.
   */
  private static volatile io.grpc.MethodDescriptor<ApiProtos.UpdateConfigReq,
      ApiProtos.GetConfigRes> getUpdateConfigMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "UpdateConfig",
      requestType = ApiProtos.UpdateConfigReq.class,
      responseType = ApiProtos.GetConfigRes.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiProtos.UpdateConfigReq,
      ApiProtos.GetConfigRes> getUpdateConfigMethod() {
    io.grpc.MethodDescriptor<ApiProtos.UpdateConfigReq, ApiProtos.GetConfigRes> getUpdateConfigMethod;
    if ((getUpdateConfigMethod = ConnectorApiServiceGrpc.getUpdateConfigMethod) == null) {
      synchronized (ConnectorApiServiceGrpc.class) {
        if ((getUpdateConfigMethod = ConnectorApiServiceGrpc.getUpdateConfigMethod) == null) {
          // Builds the UpdateConfig descriptor: UpdateConfigReq goes in and GetConfigRes comes
          // out, the same response type as AddConfig and GetConfig.
          ConnectorApiServiceGrpc.getUpdateConfigMethod = getUpdateConfigMethod = 
              io.grpc.MethodDescriptor.<ApiProtos.UpdateConfigReq, ApiProtos.GetConfigRes>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "ixsadex.connectors.service.api.ConnectorApiService", "UpdateConfig"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.UpdateConfigReq.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.GetConfigRes.getDefaultInstance()))
              .setSchemaDescriptor(new ConnectorApiServiceMethodDescriptorSupplier("UpdateConfig"))
              .build();
        }
      }
    }
    return getUpdateConfigMethod;
  }

  /**
   * Cached GetConfig descriptor; GetConfigReq goes in and the shared GetConfigRes comes out.
   */
  private static volatile io.grpc.MethodDescriptor<ApiProtos.GetConfigReq,
      ApiProtos.GetConfigRes> getGetConfigMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetConfig",
      requestType = ApiProtos.GetConfigReq.class,
      responseType = ApiProtos.GetConfigRes.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiProtos.GetConfigReq,
      ApiProtos.GetConfigRes> getGetConfigMethod() {
    io.grpc.MethodDescriptor<ApiProtos.GetConfigReq, ApiProtos.GetConfigRes> getGetConfigMethod;
    if ((getGetConfigMethod = ConnectorApiServiceGrpc.getGetConfigMethod) == null) {
      synchronized (ConnectorApiServiceGrpc.class) {
        if ((getGetConfigMethod = ConnectorApiServiceGrpc.getGetConfigMethod) == null) {
          // Builds the GetConfig descriptor with the path ending in "/GetConfig". It differs from
          // GetConfigs by one letter, and the two names must stay distinct because the service
          // descriptor rejects repeated method names.
          ConnectorApiServiceGrpc.getGetConfigMethod = getGetConfigMethod = 
              io.grpc.MethodDescriptor.<ApiProtos.GetConfigReq, ApiProtos.GetConfigRes>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "ixsadex.connectors.service.api.ConnectorApiService", "GetConfig"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.GetConfigReq.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.GetConfigRes.getDefaultInstance()))
              .setSchemaDescriptor(new ConnectorApiServiceMethodDescriptorSupplier("GetConfig"))
              .build();
        }
      }
    }
    return getGetConfigMethod;
  }

  /**
   * Cached GetConfigs descriptor, whose GetConfigsReq and GetConfigsRes messages are used by no
   * other call.
   */
  private static volatile io.grpc.MethodDescriptor<ApiProtos.GetConfigsReq,
      ApiProtos.GetConfigsRes> getGetConfigsMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetConfigs",
      requestType = ApiProtos.GetConfigsReq.class,
      responseType = ApiProtos.GetConfigsRes.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiProtos.GetConfigsReq,
      ApiProtos.GetConfigsRes> getGetConfigsMethod() {
    io.grpc.MethodDescriptor<ApiProtos.GetConfigsReq, ApiProtos.GetConfigsRes> getGetConfigsMethod;
    if ((getGetConfigsMethod = ConnectorApiServiceGrpc.getGetConfigsMethod) == null) {
      synchronized (ConnectorApiServiceGrpc.class) {
        if ((getGetConfigsMethod = ConnectorApiServiceGrpc.getGetConfigsMethod) == null) {
          // Builds the GetConfigs descriptor; both marshallers work from the default instances of
          // its own messages.
          ConnectorApiServiceGrpc.getGetConfigsMethod = getGetConfigsMethod = 
              io.grpc.MethodDescriptor.<ApiProtos.GetConfigsReq, ApiProtos.GetConfigsRes>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "ixsadex.connectors.service.api.ConnectorApiService", "GetConfigs"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.GetConfigsReq.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.GetConfigsRes.getDefaultInstance()))
              .setSchemaDescriptor(new ConnectorApiServiceMethodDescriptorSupplier("GetConfigs"))
              .build();
        }
      }
    }
    return getGetConfigsMethod;
  }

  /**
   * Cached RemoveConfig descriptor, pairing RemoveConfigReq with RemoveConfigRes.
   */
  private static volatile io.grpc.MethodDescriptor<ApiProtos.RemoveConfigReq,
      ApiProtos.RemoveConfigRes> getRemoveConfigMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "RemoveConfig",
      requestType = ApiProtos.RemoveConfigReq.class,
      responseType = ApiProtos.RemoveConfigRes.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiProtos.RemoveConfigReq,
      ApiProtos.RemoveConfigRes> getRemoveConfigMethod() {
    io.grpc.MethodDescriptor<ApiProtos.RemoveConfigReq, ApiProtos.RemoveConfigRes> getRemoveConfigMethod;
    if ((getRemoveConfigMethod = ConnectorApiServiceGrpc.getRemoveConfigMethod) == null) {
      synchronized (ConnectorApiServiceGrpc.class) {
        if ((getRemoveConfigMethod = ConnectorApiServiceGrpc.getRemoveConfigMethod) == null) {
          // Builds the RemoveConfig descriptor with path ending "/RemoveConfig"; the schema
          // supplier looks up the proto method by this same name.
          ConnectorApiServiceGrpc.getRemoveConfigMethod = getRemoveConfigMethod = 
              io.grpc.MethodDescriptor.<ApiProtos.RemoveConfigReq, ApiProtos.RemoveConfigRes>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "ixsadex.connectors.service.api.ConnectorApiService", "RemoveConfig"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.RemoveConfigReq.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.RemoveConfigRes.getDefaultInstance()))
              .setSchemaDescriptor(new ConnectorApiServiceMethodDescriptorSupplier("RemoveConfig"))
              .build();
        }
      }
    }
    return getRemoveConfigMethod;
  }

  /**
   * Cached RemoveConfigs descriptor, separate from RemoveConfig, with its own request and response
   * messages.
   */
  private static volatile io.grpc.MethodDescriptor<ApiProtos.RemoveConfigsReq,
      ApiProtos.RemoveConfigsRes> getRemoveConfigsMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "RemoveConfigs",
      requestType = ApiProtos.RemoveConfigsReq.class,
      responseType = ApiProtos.RemoveConfigsRes.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiProtos.RemoveConfigsReq,
      ApiProtos.RemoveConfigsRes> getRemoveConfigsMethod() {
    io.grpc.MethodDescriptor<ApiProtos.RemoveConfigsReq, ApiProtos.RemoveConfigsRes> getRemoveConfigsMethod;
    if ((getRemoveConfigsMethod = ConnectorApiServiceGrpc.getRemoveConfigsMethod) == null) {
      synchronized (ConnectorApiServiceGrpc.class) {
        if ((getRemoveConfigsMethod = ConnectorApiServiceGrpc.getRemoveConfigsMethod) == null) {
          // Builds the RemoveConfigs descriptor, path ending "/RemoveConfigs"; the same unary
          // type, tracing flag and marshaller setup as the others.
          ConnectorApiServiceGrpc.getRemoveConfigsMethod = getRemoveConfigsMethod = 
              io.grpc.MethodDescriptor.<ApiProtos.RemoveConfigsReq, ApiProtos.RemoveConfigsRes>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "ixsadex.connectors.service.api.ConnectorApiService", "RemoveConfigs"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.RemoveConfigsReq.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.RemoveConfigsRes.getDefaultInstance()))
              .setSchemaDescriptor(new ConnectorApiServiceMethodDescriptorSupplier("RemoveConfigs"))
              .build();
        }
      }
    }
    return getRemoveConfigsMethod;
  }

  /**
   * Cached DeleteContent descriptor, pairing DeleteContentReq with DeleteContentRes.
   */
  private static volatile io.grpc.MethodDescriptor<ApiProtos.DeleteContentReq,
      ApiProtos.DeleteContentRes> getDeleteContentMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "DeleteContent",
      requestType = ApiProtos.DeleteContentReq.class,
      responseType = ApiProtos.DeleteContentRes.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiProtos.DeleteContentReq,
      ApiProtos.DeleteContentRes> getDeleteContentMethod() {
    io.grpc.MethodDescriptor<ApiProtos.DeleteContentReq, ApiProtos.DeleteContentRes> getDeleteContentMethod;
    if ((getDeleteContentMethod = ConnectorApiServiceGrpc.getDeleteContentMethod) == null) {
      synchronized (ConnectorApiServiceGrpc.class) {
        if ((getDeleteContentMethod = ConnectorApiServiceGrpc.getDeleteContentMethod) == null) {
          // Builds the DeleteContent descriptor with path ending "/DeleteContent".
          ConnectorApiServiceGrpc.getDeleteContentMethod = getDeleteContentMethod = 
              io.grpc.MethodDescriptor.<ApiProtos.DeleteContentReq, ApiProtos.DeleteContentRes>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "ixsadex.connectors.service.api.ConnectorApiService", "DeleteContent"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.DeleteContentReq.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.DeleteContentRes.getDefaultInstance()))
              .setSchemaDescriptor(new ConnectorApiServiceMethodDescriptorSupplier("DeleteContent"))
              .build();
        }
      }
    }
    return getDeleteContentMethod;
  }

  /**
   * Cached GetSecurityFilter descriptor, pairing GetSecurityFilterReq with GetSecurityFilterRes.
   */
  private static volatile io.grpc.MethodDescriptor<ApiProtos.GetSecurityFilterReq,
      ApiProtos.GetSecurityFilterRes> getGetSecurityFilterMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetSecurityFilter",
      requestType = ApiProtos.GetSecurityFilterReq.class,
      responseType = ApiProtos.GetSecurityFilterRes.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiProtos.GetSecurityFilterReq,
      ApiProtos.GetSecurityFilterRes> getGetSecurityFilterMethod() {
    io.grpc.MethodDescriptor<ApiProtos.GetSecurityFilterReq, ApiProtos.GetSecurityFilterRes> getGetSecurityFilterMethod;
    if ((getGetSecurityFilterMethod = ConnectorApiServiceGrpc.getGetSecurityFilterMethod) == null) {
      synchronized (ConnectorApiServiceGrpc.class) {
        if ((getGetSecurityFilterMethod = ConnectorApiServiceGrpc.getGetSecurityFilterMethod) == null) {
          // Builds the GetSecurityFilter descriptor; its path ends in "/GetSecurityFilter", and
          // clients and server must use that exact path.
          ConnectorApiServiceGrpc.getGetSecurityFilterMethod = getGetSecurityFilterMethod = 
              io.grpc.MethodDescriptor.<ApiProtos.GetSecurityFilterReq, ApiProtos.GetSecurityFilterRes>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "ixsadex.connectors.service.api.ConnectorApiService", "GetSecurityFilter"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.GetSecurityFilterReq.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.GetSecurityFilterRes.getDefaultInstance()))
              .setSchemaDescriptor(new ConnectorApiServiceMethodDescriptorSupplier("GetSecurityFilter"))
              .build();
        }
      }
    }
    return getGetSecurityFilterMethod;
  }

  /**
   * Cached SuggestConfig descriptor, pairing SuggestConfigReq with SuggestConfigRes.
   */
  private static volatile io.grpc.MethodDescriptor<ApiProtos.SuggestConfigReq,
      ApiProtos.SuggestConfigRes> getSuggestConfigMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "SuggestConfig",
      requestType = ApiProtos.SuggestConfigReq.class,
      responseType = ApiProtos.SuggestConfigRes.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiProtos.SuggestConfigReq,
      ApiProtos.SuggestConfigRes> getSuggestConfigMethod() {
    io.grpc.MethodDescriptor<ApiProtos.SuggestConfigReq, ApiProtos.SuggestConfigRes> getSuggestConfigMethod;
    if ((getSuggestConfigMethod = ConnectorApiServiceGrpc.getSuggestConfigMethod) == null) {
      synchronized (ConnectorApiServiceGrpc.class) {
        if ((getSuggestConfigMethod = ConnectorApiServiceGrpc.getSuggestConfigMethod) == null) {
          // Builds the SuggestConfig descriptor with path ending "/SuggestConfig".
          ConnectorApiServiceGrpc.getSuggestConfigMethod = getSuggestConfigMethod = 
              io.grpc.MethodDescriptor.<ApiProtos.SuggestConfigReq, ApiProtos.SuggestConfigRes>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "ixsadex.connectors.service.api.ConnectorApiService", "SuggestConfig"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.SuggestConfigReq.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.SuggestConfigRes.getDefaultInstance()))
              .setSchemaDescriptor(new ConnectorApiServiceMethodDescriptorSupplier("SuggestConfig"))
              .build();
        }
      }
    }
    return getSuggestConfigMethod;
  }

  /**
   * Cached GetUsageNumbers descriptor, pairing GetUsageNumbersReq with GetUsageNumbersRes.
   */
  private static volatile io.grpc.MethodDescriptor<ApiProtos.GetUsageNumbersReq,
      ApiProtos.GetUsageNumbersRes> getGetUsageNumbersMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetUsageNumbers",
      requestType = ApiProtos.GetUsageNumbersReq.class,
      responseType = ApiProtos.GetUsageNumbersRes.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiProtos.GetUsageNumbersReq,
      ApiProtos.GetUsageNumbersRes> getGetUsageNumbersMethod() {
    io.grpc.MethodDescriptor<ApiProtos.GetUsageNumbersReq, ApiProtos.GetUsageNumbersRes> getGetUsageNumbersMethod;
    if ((getGetUsageNumbersMethod = ConnectorApiServiceGrpc.getGetUsageNumbersMethod) == null) {
      synchronized (ConnectorApiServiceGrpc.class) {
        if ((getGetUsageNumbersMethod = ConnectorApiServiceGrpc.getGetUsageNumbersMethod) == null) {
          // Builds the GetUsageNumbers descriptor with path ending "/GetUsageNumbers".
          ConnectorApiServiceGrpc.getGetUsageNumbersMethod = getGetUsageNumbersMethod = 
              io.grpc.MethodDescriptor.<ApiProtos.GetUsageNumbersReq, ApiProtos.GetUsageNumbersRes>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "ixsadex.connectors.service.api.ConnectorApiService", "GetUsageNumbers"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.GetUsageNumbersReq.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.GetUsageNumbersRes.getDefaultInstance()))
              .setSchemaDescriptor(new ConnectorApiServiceMethodDescriptorSupplier("GetUsageNumbers"))
              .build();
        }
      }
    }
    return getGetUsageNumbersMethod;
  }

  /**
   * Cached GetDirectoryItems descriptor, the last of the thirteen, pairing GetDirectoryItemsReq
   * with GetDirectoryItemsRes.
   */
  private static volatile io.grpc.MethodDescriptor<ApiProtos.GetDirectoryItemsReq,
      ApiProtos.GetDirectoryItemsRes> getGetDirectoryItemsMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetDirectoryItems",
      requestType = ApiProtos.GetDirectoryItemsReq.class,
      responseType = ApiProtos.GetDirectoryItemsRes.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiProtos.GetDirectoryItemsReq,
      ApiProtos.GetDirectoryItemsRes> getGetDirectoryItemsMethod() {
    io.grpc.MethodDescriptor<ApiProtos.GetDirectoryItemsReq, ApiProtos.GetDirectoryItemsRes> getGetDirectoryItemsMethod;
    if ((getGetDirectoryItemsMethod = ConnectorApiServiceGrpc.getGetDirectoryItemsMethod) == null) {
      synchronized (ConnectorApiServiceGrpc.class) {
        if ((getGetDirectoryItemsMethod = ConnectorApiServiceGrpc.getGetDirectoryItemsMethod) == null) {
          // Builds the GetDirectoryItems descriptor with path ending "/GetDirectoryItems".
          ConnectorApiServiceGrpc.getGetDirectoryItemsMethod = getGetDirectoryItemsMethod = 
              io.grpc.MethodDescriptor.<ApiProtos.GetDirectoryItemsReq, ApiProtos.GetDirectoryItemsRes>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "ixsadex.connectors.service.api.ConnectorApiService", "GetDirectoryItems"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.GetDirectoryItemsReq.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiProtos.GetDirectoryItemsRes.getDefaultInstance()))
              .setSchemaDescriptor(new ConnectorApiServiceMethodDescriptorSupplier("GetDirectoryItems"))
              .build();
        }
      }
    }
    // Returns the built or cached GetDirectoryItems descriptor.
    return getGetDirectoryItemsMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ConnectorApiServiceStub newStub(io.grpc.Channel channel) {
    // Builds a fresh stub on every call, with default call options; nothing in it shuts the
    // channel down, so the caller keeps that job.
    return new ConnectorApiServiceStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ConnectorApiServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // The blocking stub shares the channel with any other stubs made from it; only its call style
    // differs.
    return new ConnectorApiServiceBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ConnectorApiServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Each returned future covers one call started from this stub.
    return new ConnectorApiServiceFutureStub(channel);
  }

  /**
   * Server side: a subclass overrides the calls it serves, and any call it leaves alone still
   * binds but answers with an UNIMPLEMENTED status. An instance is handed to a server through
   * bindService.
   */
  public static abstract class ConnectorApiServiceImplBase implements io.grpc.BindableService {

    public void getInfo(ApiProtos.InfoReq request,
        io.grpc.stub.StreamObserver<ApiProtos.InfoRes> responseObserver) {
      // Default body: asyncUnimplementedUnaryCall closes responseObserver with an UNIMPLEMENTED
      // error for this method. An override must instead send one InfoRes through onNext and then
      // call onCompleted, or call onError, once per request.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetInfoMethod(), responseObserver);
    }

    public void getInfos(ApiProtos.InfosReq request,
        io.grpc.stub.StreamObserver<ApiProtos.InfosRes> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetInfosMethod(), responseObserver);
    }

    public void addConfig(ApiProtos.AddConfigReq request,
        io.grpc.stub.StreamObserver<ApiProtos.GetConfigRes> responseObserver) {
      // AddConfig, UpdateConfig and GetConfig all answer with GetConfigRes, so an override of any
      // of them sends that message type.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getAddConfigMethod(), responseObserver);
    }

    public void updateConfig(ApiProtos.UpdateConfigReq request,
        io.grpc.stub.StreamObserver<ApiProtos.GetConfigRes> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getUpdateConfigMethod(), responseObserver);
    }

    public void getConfig(ApiProtos.GetConfigReq request,
        io.grpc.stub.StreamObserver<ApiProtos.GetConfigRes> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetConfigMethod(), responseObserver);
    }

    public void getConfigs(ApiProtos.GetConfigsReq request,
        io.grpc.stub.StreamObserver<ApiProtos.GetConfigsRes> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetConfigsMethod(), responseObserver);
    }

    public void removeConfig(ApiProtos.RemoveConfigReq request,
        io.grpc.stub.StreamObserver<ApiProtos.RemoveConfigRes> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getRemoveConfigMethod(), responseObserver);
    }

    public void removeConfigs(ApiProtos.RemoveConfigsReq request,
        io.grpc.stub.StreamObserver<ApiProtos.RemoveConfigsRes> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getRemoveConfigsMethod(), responseObserver);
    }

    public void deleteContent(ApiProtos.DeleteContentReq request,
        io.grpc.stub.StreamObserver<ApiProtos.DeleteContentRes> responseObserver) {
      // An override of deleteContent replies with DeleteContentRes; until one exists, clients get
      // UNIMPLEMENTED.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getDeleteContentMethod(), responseObserver);
    }

    public void getSecurityFilter(ApiProtos.GetSecurityFilterReq request,
        io.grpc.stub.StreamObserver<ApiProtos.GetSecurityFilterRes> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetSecurityFilterMethod(), responseObserver);
    }

    public void suggestConfig(ApiProtos.SuggestConfigReq request,
        io.grpc.stub.StreamObserver<ApiProtos.SuggestConfigRes> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getSuggestConfigMethod(), responseObserver);
    }

    public void getUsageNumbers(ApiProtos.GetUsageNumbersReq request,
        io.grpc.stub.StreamObserver<ApiProtos.GetUsageNumbersRes> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetUsageNumbersMethod(), responseObserver);
    }

    public void getDirectoryItems(ApiProtos.GetDirectoryItemsReq request,
        io.grpc.stub.StreamObserver<ApiProtos.GetDirectoryItemsRes> responseObserver) {
      // The last default; as with the others, an unoverridden call fails on the client with
      // UNIMPLEMENTED, not a missing-method error.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetDirectoryItemsMethod(), responseObserver);
    }

    /**
     * Final, so subclasses cannot change the routing. Each addMethod pairs a descriptor with
     * asyncUnaryCall wrapping a MethodHandlers that carries this instance and a METHODID constant,
     * and the handler's switch turns that id back into the overridden method. Pairing a descriptor
     * with the wrong id would send one call's request type into another call's method and fail on
     * the cast there. The definition is built against getServiceDescriptor, and the builder checks
     * the added methods against it.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getGetInfoMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ApiProtos.InfoReq,
                ApiProtos.InfoRes>(
                  this, METHODID_GET_INFO)))
          .addMethod(
            getGetInfosMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ApiProtos.InfosReq,
                ApiProtos.InfosRes>(
                  this, METHODID_GET_INFOS)))
          .addMethod(
            getAddConfigMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ApiProtos.AddConfigReq,
                ApiProtos.GetConfigRes>(
                  this, METHODID_ADD_CONFIG)))
          .addMethod(
            getUpdateConfigMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ApiProtos.UpdateConfigReq,
                ApiProtos.GetConfigRes>(
                  this, METHODID_UPDATE_CONFIG)))
          .addMethod(
            getGetConfigMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ApiProtos.GetConfigReq,
                ApiProtos.GetConfigRes>(
                  this, METHODID_GET_CONFIG)))
          .addMethod(
            getGetConfigsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ApiProtos.GetConfigsReq,
                ApiProtos.GetConfigsRes>(
                  this, METHODID_GET_CONFIGS)))
          .addMethod(
            getRemoveConfigMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ApiProtos.RemoveConfigReq,
                ApiProtos.RemoveConfigRes>(
                  this, METHODID_REMOVE_CONFIG)))
          .addMethod(
            getRemoveConfigsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ApiProtos.RemoveConfigsReq,
                ApiProtos.RemoveConfigsRes>(
                  this, METHODID_REMOVE_CONFIGS)))
          .addMethod(
            getDeleteContentMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ApiProtos.DeleteContentReq,
                ApiProtos.DeleteContentRes>(
                  this, METHODID_DELETE_CONTENT)))
          .addMethod(
            getGetSecurityFilterMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ApiProtos.GetSecurityFilterReq,
                ApiProtos.GetSecurityFilterRes>(
                  this, METHODID_GET_SECURITY_FILTER)))
          .addMethod(
            getSuggestConfigMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ApiProtos.SuggestConfigReq,
                ApiProtos.SuggestConfigRes>(
                  this, METHODID_SUGGEST_CONFIG)))
          .addMethod(
            getGetUsageNumbersMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ApiProtos.GetUsageNumbersReq,
                ApiProtos.GetUsageNumbersRes>(
                  this, METHODID_GET_USAGE_NUMBERS)))
          .addMethod(
            getGetDirectoryItemsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ApiProtos.GetDirectoryItemsReq,
                ApiProtos.GetDirectoryItemsRes>(
                  this, METHODID_GET_DIRECTORY_ITEMS)))
          .build();
    }
  }

  /**
   * Non-blocking client: each method starts a call and returns at once, and results arrive on the
   * supplied StreamObserver. AbstractStub's with-methods, such as those for deadlines or
   * interceptors, return new stubs through build instead of changing this one.
   */
  public static final class ConnectorApiServiceStub extends io.grpc.stub.AbstractStub<ConnectorApiServiceStub> {
    /**
     * Private, so newStub is the only route to an instance from outside; the stub starts with
     * default CallOptions.
     */
    private ConnectorApiServiceStub(io.grpc.Channel channel) {
      super(channel);
    }

    /**
     * Used by build to carry changed CallOptions into a new instance.
     */
    private ConnectorApiServiceStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called by AbstractStub whenever a with-method derives a stub, so it must return this same
     * stub type carrying the given options.
     */
    @java.lang.Override
    protected ConnectorApiServiceStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ConnectorApiServiceStub(channel, callOptions);
    }

    /**
     * Opens a new ClientCall from the channel with this stub's options on each invocation;
     * asyncUnaryCall sends the single request and reports the reply through onNext and
     * onCompleted, or a failure through onError.
     */
    public void getInfo(ApiProtos.InfoReq request,
        io.grpc.stub.StreamObserver<ApiProtos.InfoRes> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetInfoMethod(), getCallOptions()), request, responseObserver);
    }

    public void getInfos(ApiProtos.InfosReq request,
        io.grpc.stub.StreamObserver<ApiProtos.InfosRes> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetInfosMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * The observer receives a GetConfigRes, the same type updateConfig and getConfig deliver.
     */
    public void addConfig(ApiProtos.AddConfigReq request,
        io.grpc.stub.StreamObserver<ApiProtos.GetConfigRes> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getAddConfigMethod(), getCallOptions()), request, responseObserver);
    }

    public void updateConfig(ApiProtos.UpdateConfigReq request,
        io.grpc.stub.StreamObserver<ApiProtos.GetConfigRes> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getUpdateConfigMethod(), getCallOptions()), request, responseObserver);
    }

    public void getConfig(ApiProtos.GetConfigReq request,
        io.grpc.stub.StreamObserver<ApiProtos.GetConfigRes> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetConfigMethod(), getCallOptions()), request, responseObserver);
    }

    public void getConfigs(ApiProtos.GetConfigsReq request,
        io.grpc.stub.StreamObserver<ApiProtos.GetConfigsRes> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetConfigsMethod(), getCallOptions()), request, responseObserver);
    }

    public void removeConfig(ApiProtos.RemoveConfigReq request,
        io.grpc.stub.StreamObserver<ApiProtos.RemoveConfigRes> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getRemoveConfigMethod(), getCallOptions()), request, responseObserver);
    }

    public void removeConfigs(ApiProtos.RemoveConfigsReq request,
        io.grpc.stub.StreamObserver<ApiProtos.RemoveConfigsRes> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getRemoveConfigsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * As with every method here, a new call is opened per invocation, so one stub can run many
     * calls at the same time.
     */
    public void deleteContent(ApiProtos.DeleteContentReq request,
        io.grpc.stub.StreamObserver<ApiProtos.DeleteContentRes> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getDeleteContentMethod(), getCallOptions()), request, responseObserver);
    }

    public void getSecurityFilter(ApiProtos.GetSecurityFilterReq request,
        io.grpc.stub.StreamObserver<ApiProtos.GetSecurityFilterRes> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetSecurityFilterMethod(), getCallOptions()), request, responseObserver);
    }

    public void suggestConfig(ApiProtos.SuggestConfigReq request,
        io.grpc.stub.StreamObserver<ApiProtos.SuggestConfigRes> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getSuggestConfigMethod(), getCallOptions()), request, responseObserver);
    }

    public void getUsageNumbers(ApiProtos.GetUsageNumbersReq request,
        io.grpc.stub.StreamObserver<ApiProtos.GetUsageNumbersRes> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetUsageNumbersMethod(), getCallOptions()), request, responseObserver);
    }

    public void getDirectoryItems(ApiProtos.GetDirectoryItemsReq request,
        io.grpc.stub.StreamObserver<ApiProtos.GetDirectoryItemsRes> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetDirectoryItemsMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking client: each method waits for the reply and returns it, and a failed call is thrown
   * to the caller as a StatusRuntimeException rather than returned.
   */
  public static final class ConnectorApiServiceBlockingStub extends io.grpc.stub.AbstractStub<ConnectorApiServiceBlockingStub> {
    /**
     * Private, so newBlockingStub is the only route to an instance from outside.
     */
    private ConnectorApiServiceBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ConnectorApiServiceBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Lets with-methods derive blocking stubs that keep this type.
     */
    @java.lang.Override
    protected ConnectorApiServiceBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ConnectorApiServiceBlockingStub(channel, callOptions);
    }

    /**
     * blockingUnaryCall creates the call itself from channel, descriptor and options, so no
     * newCall appears here. A deadline set on this stub's options bounds how long the thread
     * waits; without one it can wait indefinitely.
     */
    public ApiProtos.InfoRes getInfo(ApiProtos.InfoReq request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetInfoMethod(), getCallOptions(), request);
    }

    public ApiProtos.InfosRes getInfos(ApiProtos.InfosReq request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetInfosMethod(), getCallOptions(), request);
    }

    /**
     * Returns GetConfigRes, the type shared with updateConfig and getConfig.
     */
    public ApiProtos.GetConfigRes addConfig(ApiProtos.AddConfigReq request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getAddConfigMethod(), getCallOptions(), request);
    }

    public ApiProtos.GetConfigRes updateConfig(ApiProtos.UpdateConfigReq request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getUpdateConfigMethod(), getCallOptions(), request);
    }

    public ApiProtos.GetConfigRes getConfig(ApiProtos.GetConfigReq request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetConfigMethod(), getCallOptions(), request);
    }

    public ApiProtos.GetConfigsRes getConfigs(ApiProtos.GetConfigsReq request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetConfigsMethod(), getCallOptions(), request);
    }

    public ApiProtos.RemoveConfigRes removeConfig(ApiProtos.RemoveConfigReq request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getRemoveConfigMethod(), getCallOptions(), request);
    }

    public ApiProtos.RemoveConfigsRes removeConfigs(ApiProtos.RemoveConfigsReq request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getRemoveConfigsMethod(), getCallOptions(), request);
    }

    /**
     * Runs on the caller's thread until the DeleteContentRes arrives or the call fails.
     */
    public ApiProtos.DeleteContentRes deleteContent(ApiProtos.DeleteContentReq request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getDeleteContentMethod(), getCallOptions(), request);
    }

    public ApiProtos.GetSecurityFilterRes getSecurityFilter(ApiProtos.GetSecurityFilterReq request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetSecurityFilterMethod(), getCallOptions(), request);
    }

    public ApiProtos.SuggestConfigRes suggestConfig(ApiProtos.SuggestConfigReq request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getSuggestConfigMethod(), getCallOptions(), request);
    }

    public ApiProtos.GetUsageNumbersRes getUsageNumbers(ApiProtos.GetUsageNumbersReq request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetUsageNumbersMethod(), getCallOptions(), request);
    }

    public ApiProtos.GetDirectoryItemsRes getDirectoryItems(ApiProtos.GetDirectoryItemsReq request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetDirectoryItemsMethod(), getCallOptions(), request);
    }
  }

  /**
   * Future client: each method returns a Guava ListenableFuture that completes with the reply or
   * fails with the call's status, and cancelling the future cancels the call.
   */
  public static final class ConnectorApiServiceFutureStub extends io.grpc.stub.AbstractStub<ConnectorApiServiceFutureStub> {
    /**
     * Private, so newFutureStub is the only route to an instance from outside.
     */
    private ConnectorApiServiceFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ConnectorApiServiceFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Lets with-methods derive future stubs that keep this type.
     */
    @java.lang.Override
    protected ConnectorApiServiceFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ConnectorApiServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<ApiProtos.InfoRes> getInfo(
        ApiProtos.InfoReq request) {
      // futureUnaryCall sends the request and returns at once; get() on the future blocks, and
      // listeners added to it run when the reply or the error arrives.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetInfoMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ApiProtos.InfosRes> getInfos(
        ApiProtos.InfosReq request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetInfosMethod(), getCallOptions()), request);
    }

    /**
     * The future yields a GetConfigRes, matching the blocking and async forms of addConfig.
     */
    public com.google.common.util.concurrent.ListenableFuture<ApiProtos.GetConfigRes> addConfig(
        ApiProtos.AddConfigReq request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getAddConfigMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ApiProtos.GetConfigRes> updateConfig(
        ApiProtos.UpdateConfigReq request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getUpdateConfigMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ApiProtos.GetConfigRes> getConfig(
        ApiProtos.GetConfigReq request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetConfigMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ApiProtos.GetConfigsRes> getConfigs(
        ApiProtos.GetConfigsReq request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetConfigsMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ApiProtos.RemoveConfigRes> removeConfig(
        ApiProtos.RemoveConfigReq request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getRemoveConfigMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ApiProtos.RemoveConfigsRes> removeConfigs(
        ApiProtos.RemoveConfigsReq request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getRemoveConfigsMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ApiProtos.DeleteContentRes> deleteContent(
        ApiProtos.DeleteContentReq request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getDeleteContentMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ApiProtos.GetSecurityFilterRes> getSecurityFilter(
        ApiProtos.GetSecurityFilterReq request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetSecurityFilterMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ApiProtos.SuggestConfigRes> suggestConfig(
        ApiProtos.SuggestConfigReq request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getSuggestConfigMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ApiProtos.GetUsageNumbersRes> getUsageNumbers(
        ApiProtos.GetUsageNumbersReq request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetUsageNumbersMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ApiProtos.GetDirectoryItemsRes> getDirectoryItems(
        ApiProtos.GetDirectoryItemsReq request) {
      // The last of the thirteen future calls; like the rest, it opens a new call per invocation.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetDirectoryItemsMethod(), getCallOptions()), request);
    }
  }

  /**
   * Dense ids 0 to 12, one per call, used only for routing inside MethodHandlers; the network
   * carries method paths, not these numbers. Each id must be unique, and bindService and the
   * switch in invoke must agree on it.
   */
  private static final int METHODID_GET_INFO = 0;
  private static final int METHODID_GET_INFOS = 1;
  private static final int METHODID_ADD_CONFIG = 2;
  private static final int METHODID_UPDATE_CONFIG = 3;
  private static final int METHODID_GET_CONFIG = 4;
  private static final int METHODID_GET_CONFIGS = 5;
  private static final int METHODID_REMOVE_CONFIG = 6;
  private static final int METHODID_REMOVE_CONFIGS = 7;
  private static final int METHODID_DELETE_CONTENT = 8;
  private static final int METHODID_GET_SECURITY_FILTER = 9;
  private static final int METHODID_SUGGEST_CONFIG = 10;
  private static final int METHODID_GET_USAGE_NUMBERS = 11;
  /**
   * A new call would take the next id, 13, and needs a matching case in invoke; an id with no case
   * throws AssertionError when a call arrives.
   */
  private static final int METHODID_GET_DIRECTORY_ITEMS = 12;

  /**
   * A single adapter class serves every call: it implements all four ServerCalls method
   * interfaces, and the methodId given at construction picks the target. bindService wires in only
   * the unary form.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The object whose overridden methods receive the calls; every handler created by one
     * bindService run shares it.
     */
    private final ConnectorApiServiceImplBase serviceImpl;
    /**
     * One of the METHODID constants, fixed for the life of the handler.
     */
    private final int methodId;

    MethodHandlers(ConnectorApiServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Unary entry point. The casts are unchecked at compile time, hence the suppression; at run
     * time they hold because the descriptor paired with this id parsed the request into the type
     * named in the case.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // For example, a request on the path ending "/GetConfigs" was bound with id 5, so it lands
      // in the METHODID_GET_CONFIGS case and reaches getConfigs as a GetConfigsReq.
      switch (methodId) {
        case METHODID_GET_INFO:
          serviceImpl.getInfo((ApiProtos.InfoReq) request,
              (io.grpc.stub.StreamObserver<ApiProtos.InfoRes>) responseObserver);
          break;
        case METHODID_GET_INFOS:
          serviceImpl.getInfos((ApiProtos.InfosReq) request,
              (io.grpc.stub.StreamObserver<ApiProtos.InfosRes>) responseObserver);
          break;
        case METHODID_ADD_CONFIG:
          serviceImpl.addConfig((ApiProtos.AddConfigReq) request,
              (io.grpc.stub.StreamObserver<ApiProtos.GetConfigRes>) responseObserver);
          break;
        case METHODID_UPDATE_CONFIG:
          serviceImpl.updateConfig((ApiProtos.UpdateConfigReq) request,
              (io.grpc.stub.StreamObserver<ApiProtos.GetConfigRes>) responseObserver);
          break;
        case METHODID_GET_CONFIG:
          serviceImpl.getConfig((ApiProtos.GetConfigReq) request,
              (io.grpc.stub.StreamObserver<ApiProtos.GetConfigRes>) responseObserver);
          break;
        case METHODID_GET_CONFIGS:
          serviceImpl.getConfigs((ApiProtos.GetConfigsReq) request,
              (io.grpc.stub.StreamObserver<ApiProtos.GetConfigsRes>) responseObserver);
          break;
        case METHODID_REMOVE_CONFIG:
          serviceImpl.removeConfig((ApiProtos.RemoveConfigReq) request,
              (io.grpc.stub.StreamObserver<ApiProtos.RemoveConfigRes>) responseObserver);
          break;
        case METHODID_REMOVE_CONFIGS:
          serviceImpl.removeConfigs((ApiProtos.RemoveConfigsReq) request,
              (io.grpc.stub.StreamObserver<ApiProtos.RemoveConfigsRes>) responseObserver);
          break;
        case METHODID_DELETE_CONTENT:
          serviceImpl.deleteContent((ApiProtos.DeleteContentReq) request,
              (io.grpc.stub.StreamObserver<ApiProtos.DeleteContentRes>) responseObserver);
          break;
        case METHODID_GET_SECURITY_FILTER:
          serviceImpl.getSecurityFilter((ApiProtos.GetSecurityFilterReq) request,
              (io.grpc.stub.StreamObserver<ApiProtos.GetSecurityFilterRes>) responseObserver);
          break;
        case METHODID_SUGGEST_CONFIG:
          serviceImpl.suggestConfig((ApiProtos.SuggestConfigReq) request,
              (io.grpc.stub.StreamObserver<ApiProtos.SuggestConfigRes>) responseObserver);
          break;
        case METHODID_GET_USAGE_NUMBERS:
          serviceImpl.getUsageNumbers((ApiProtos.GetUsageNumbersReq) request,
              (io.grpc.stub.StreamObserver<ApiProtos.GetUsageNumbersRes>) responseObserver);
          break;
        case METHODID_GET_DIRECTORY_ITEMS:
          serviceImpl.getDirectoryItems((ApiProtos.GetDirectoryItemsReq) request,
              (io.grpc.stub.StreamObserver<ApiProtos.GetDirectoryItemsRes>) responseObserver);
          break;
        // Reached only by an id that has no case, which points to a broken pairing in bindService
        // rather than bad client input.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Entry point for client-streaming and bidirectional calls. Every call in this service is
     * unary, so no id has a case here and any call arriving here throws AssertionError.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Supplies protobuf descriptors to gRPC code that reads the schema, such as server reflection;
   * both concrete suppliers share the file and service lookups defined here.
   */
  private static abstract class ConnectorApiServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ConnectorApiServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // The file descriptor of the ApiProtos outer class, which holds the ConnectorApiService
      // definition and its messages.
      return ApiProtos.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks the service up by its short name within that file, not by SERVICE_NAME; protobuf
      // returns null if no service has that name.
      return getFileDescriptor().findServiceByName("ConnectorApiService");
    }
  }

  /**
   * Attached to the service-wide descriptor; it adds nothing beyond the base lookups.
   */
  private static final class ConnectorApiServiceFileDescriptorSupplier
      extends ConnectorApiServiceBaseDescriptorSupplier {
    ConnectorApiServiceFileDescriptorSupplier() {}
  }

  /**
   * Attached to each per-call descriptor, so schema-aware code can get the protobuf definition of
   * a single method.
   */
  private static final class ConnectorApiServiceMethodDescriptorSupplier
      extends ConnectorApiServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * A short method name such as "GetInfo", not the full path; it must match the name in the
     * proto service.
     */
    private final String methodName;

    ConnectorApiServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolves the service first and then the method by name on every call, with no caching; a
      // name with no match yields null.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service-wide descriptor: null until getServiceDescriptor first runs, then written once
   * while holding the class lock.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Returns the descriptor that lists all thirteen calls under SERVICE_NAME; bindService builds
   * the server definition from it, and schema tooling uses it to list the calls.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // A single volatile read, the same pattern as the per-call getters.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      // Holds the class lock while calling the thirteen per-call getters below. They lock the same
      // monitor, which works because the current thread already owns it, so any descriptors not
      // yet built are built during this one lock acquisition.
      synchronized (ConnectorApiServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // io.grpc.ServiceDescriptor checks that each added method's full name carries this
          // service name and that no name repeats, so a getter with a mistyped service string
          // fails here rather than at call time.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ConnectorApiServiceFileDescriptorSupplier())
              .addMethod(getGetInfoMethod())
              .addMethod(getGetInfosMethod())
              .addMethod(getAddConfigMethod())
              .addMethod(getUpdateConfigMethod())
              .addMethod(getGetConfigMethod())
              .addMethod(getGetConfigsMethod())
              .addMethod(getRemoveConfigMethod())
              .addMethod(getRemoveConfigsMethod())
              .addMethod(getDeleteContentMethod())
              .addMethod(getGetSecurityFilterMethod())
              .addMethod(getSuggestConfigMethod())
              .addMethod(getGetUsageNumbersMethod())
              .addMethod(getGetDirectoryItemsMethod())
              .build();
        }
      }
    }
    // Returns the local copy instead of reading the field again.
    return result;
  }
}
