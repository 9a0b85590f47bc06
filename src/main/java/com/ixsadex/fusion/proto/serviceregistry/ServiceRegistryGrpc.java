/*
 * Defines the client and server bindings for a registry RPC service with four unary calls:
 * Register, Ping and Unregister each take and return a ServiceDescriptor message, while Query maps
 * a ServiceQueryRequest to a ServiceQueryResponse. Each call has a lazily built, cached gRPC
 * MethodDescriptor that fixes its wire name, marshallers and schema link, and the three client
 * stub kinds and the server base class all reach a call through these getters. On the server side,
 * bindService registers one MethodHandlers per call, which routes each incoming request by an
 * integer id to the matching overridable handler. getServiceDescriptor gathers all four method
 * descriptors into one service descriptor, built once under the class lock.
 */
package com.ixsadex.fusion.proto.serviceregistry;

import static io.grpc.MethodDescriptor.generateFullMethodName;
import static io.grpc.stub.ClientCalls.asyncUnaryCall;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static io.grpc.stub.ClientCalls.futureUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall;

/**
 * Acts as a namespace: every member is static, and its only mutable state is the five volatile
 * descriptor caches, each written at most once while holding the class monitor.
 */
public final class ServiceRegistryGrpc {

  /**
   * Private so no instance can be made; callers use the static factories and getters instead.
   */
  private ServiceRegistryGrpc() {}

  /**
   * Fully qualified proto service name; the annotations join it to each method name with '/', but
   * the method builders repeat the same literal, so both must change together if the proto package
   * or service is renamed.
   */
  public static final String SERVICE_NAME = "ixsadex.serviceregistry.ServiceRegistry";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor,
      com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor> getRegisterMethod;

  /**
   * The annotation records the same name, types and kind as the runtime descriptor, so the link
   * from this getter to the proto method is visible without calling it; the getter builds the
   * descriptor on its first call and returns the cached object afterwards.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Register",
      requestType = com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor.class,
      responseType = com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor,
      com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor> getRegisterMethod() {
    // The local copy lets the fast path read the volatile field only once and return exactly the
    // value it checked.
    io.grpc.MethodDescriptor<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor, com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor> getRegisterMethod;
    // First check without the lock: once the descriptor is built, every later call returns here
    // without synchronising.
    if ((getRegisterMethod = ServiceRegistryGrpc.getRegisterMethod) == null) {
      // The class object is the lock shared with the other descriptor getters and
      // getServiceDescriptor, so only one descriptor is built at a time.
      synchronized (ServiceRegistryGrpc.class) {
        // Second check under the lock: another thread may have built and stored the descriptor
        // while this one waited, and building again would hand out two distinct descriptor objects
        // for one call.
        if ((getRegisterMethod = ServiceRegistryGrpc.getRegisterMethod) == null) {
          // The wire path is service and method joined by '/', e.g.
          // "ixsadex.serviceregistry.ServiceRegistry/Register". Both marshallers use the
          // default instance as the parsing prototype, and this method takes and returns a
          // ServiceDescriptor.
          ServiceRegistryGrpc.getRegisterMethod = getRegisterMethod = 
              io.grpc.MethodDescriptor.<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor, com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "ixsadex.serviceregistry.ServiceRegistry", "Register"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor.getDefaultInstance()))
                  .setSchemaDescriptor(new ServiceRegistryMethodDescriptorSupplier("Register"))
                  .build();
          }
        }
     }
     // Non-null on every path: either the value read before locking, or the one read or built
     // under the lock.
     return getRegisterMethod;
  }

  /**
   * Cache for the Ping descriptor; being volatile, a thread that reads it as non-null also sees
   * the fully built object stored under the lock.
   */
  private static volatile io.grpc.MethodDescriptor<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor,
      com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor> getPingMethod;

  /**
   * Ping uses the same message type in both directions, like Register and Unregister, so only its
   * full name and schema link tell its descriptor apart from theirs.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Ping",
      requestType = com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor.class,
      responseType = com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor,
      com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor> getPingMethod() {
    io.grpc.MethodDescriptor<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor, com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor> getPingMethod;
    if ((getPingMethod = ServiceRegistryGrpc.getPingMethod) == null) {
      synchronized (ServiceRegistryGrpc.class) {
        if ((getPingMethod = ServiceRegistryGrpc.getPingMethod) == null) {
          // Built like Register; setSampledToLocalTracing(true) marks the call for local trace
          // sampling, and the supplier given "Ping" resolves the proto method only when its schema
          // is asked for.
          ServiceRegistryGrpc.getPingMethod = getPingMethod = 
              io.grpc.MethodDescriptor.<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor, com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "ixsadex.serviceregistry.ServiceRegistry", "Ping"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor.getDefaultInstance()))
                  .setSchemaDescriptor(new ServiceRegistryMethodDescriptorSupplier("Ping"))
                  .build();
          }
        }
     }
     return getPingMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor,
      com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor> getUnregisterMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Unregister",
      requestType = com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor.class,
      responseType = com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor,
      com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor> getUnregisterMethod() {
    io.grpc.MethodDescriptor<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor, com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor> getUnregisterMethod;
    if ((getUnregisterMethod = ServiceRegistryGrpc.getUnregisterMethod) == null) {
      synchronized (ServiceRegistryGrpc.class) {
        if ((getUnregisterMethod = ServiceRegistryGrpc.getUnregisterMethod) == null) {
          // Same double-checked build with its own cache field; the name given to the supplier
          // must match the proto method name exactly, because the schema is later found by that
          // string.
          ServiceRegistryGrpc.getUnregisterMethod = getUnregisterMethod = 
              io.grpc.MethodDescriptor.<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor, com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "ixsadex.serviceregistry.ServiceRegistry", "Unregister"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor.getDefaultInstance()))
                  .setSchemaDescriptor(new ServiceRegistryMethodDescriptorSupplier("Unregister"))
                  .build();
          }
        }
     }
     return getUnregisterMethod;
  }

  /**
   * Query is the only call whose request and response types differ, so its two marshallers are
   * made from different default instances.
   */
  private static volatile io.grpc.MethodDescriptor<com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest,
      com.ixsadex.fusion.proto.serviceregistry.ServiceQueryResponse> getQueryMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Query",
      requestType = com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest.class,
      responseType = com.ixsadex.fusion.proto.serviceregistry.ServiceQueryResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest,
      com.ixsadex.fusion.proto.serviceregistry.ServiceQueryResponse> getQueryMethod() {
    io.grpc.MethodDescriptor<com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest, com.ixsadex.fusion.proto.serviceregistry.ServiceQueryResponse> getQueryMethod;
    if ((getQueryMethod = ServiceRegistryGrpc.getQueryMethod) == null) {
      synchronized (ServiceRegistryGrpc.class) {
        if ((getQueryMethod = ServiceRegistryGrpc.getQueryMethod) == null) {
          // The request marshaller parses bytes into ServiceQueryRequest and the response
          // marshaller into ServiceQueryResponse; the builder's type arguments make a swapped pair
          // a compile error.
          ServiceRegistryGrpc.getQueryMethod = getQueryMethod = 
              io.grpc.MethodDescriptor.<com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest, com.ixsadex.fusion.proto.serviceregistry.ServiceQueryResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "ixsadex.serviceregistry.ServiceRegistry", "Query"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.ixsadex.fusion.proto.serviceregistry.ServiceQueryResponse.getDefaultInstance()))
                  .setSchemaDescriptor(new ServiceRegistryMethodDescriptorSupplier("Query"))
                  .build();
          }
        }
     }
     return getQueryMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ServiceRegistryStub newStub(io.grpc.Channel channel) {
    // Each factory wraps the channel with default CallOptions; deadlines and other per-call
    // settings come later through the stub's with methods, which return a new stub by way of
    // build.
    return new ServiceRegistryStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ServiceRegistryBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Blocking calls run on the caller's thread and either return the response or throw a
    // StatusRuntimeException carrying the failed status.
    return new ServiceRegistryBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ServiceRegistryFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Future calls return at once; the ListenableFuture later completes with the response or fails
    // with the call's status.
    return new ServiceRegistryFutureStub(channel);
  }

  /**
   * A service implementation extends this class, overrides the handlers it supports and is added
   * to a server, which calls bindService to obtain the routing table.
   */
  public static abstract class ServiceRegistryImplBase implements io.grpc.BindableService {

    public void register(com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor request,
        io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor> responseObserver) {
      // Until overridden, each handler answers through the observer with UNIMPLEMENTED status
      // instead of throwing, so a call the implementation does not support still ends cleanly for
      // the client.
      asyncUnimplementedUnaryCall(getRegisterMethod(), responseObserver);
    }

    public void ping(com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor request,
        io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor> responseObserver) {
      asyncUnimplementedUnaryCall(getPingMethod(), responseObserver);
    }

    public void unregister(com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor request,
        io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor> responseObserver) {
      asyncUnimplementedUnaryCall(getUnregisterMethod(), responseObserver);
    }

    public void query(com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest request,
        io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.serviceregistry.ServiceQueryResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getQueryMethod(), responseObserver);
    }

    /**
     * Final so routing stays tied to the descriptors: each of the four descriptors is paired with
     * a MethodHandlers carrying this instance and the matching id, and asyncUnaryCall adapts that
     * handler to a unary server call.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      // Starts from the shared service descriptor, and build checks the added methods against it,
      // so a call listed there but not bound here, or the reverse, is rejected when the definition
      // is built.
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getRegisterMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor,
                com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor>(
                  this, METHODID_REGISTER)))
          .addMethod(
            getPingMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor,
                com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor>(
                  this, METHODID_PING)))
          .addMethod(
            getUnregisterMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor,
                com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor>(
                  this, METHODID_UNREGISTER)))
          .addMethod(
            getQueryMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest,
                com.ixsadex.fusion.proto.serviceregistry.ServiceQueryResponse>(
                  this, METHODID_QUERY)))
          .build();
    }
  }

  /**
   * Asynchronous client: each method starts the call and returns immediately, and the result
   * arrives through the observer as onNext followed by onCompleted, or as onError.
   */
  public static final class ServiceRegistryStub extends io.grpc.stub.AbstractStub<ServiceRegistryStub> {
    /**
     * Constructors are private, so stubs come only from the static factories or from build.
     */
    private ServiceRegistryStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ServiceRegistryStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this whenever a with method changes the channel or options, so every
     * configured copy keeps this concrete type and its call methods.
     */
    @java.lang.Override
    protected ServiceRegistryStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ServiceRegistryStub(channel, callOptions);
    }

    public void register(com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor request,
        io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor> responseObserver) {
      // Each invocation creates its own ClientCall from the stub's current options, then sends the
      // single request and half-closes.
      asyncUnaryCall(
          getChannel().newCall(getRegisterMethod(), getCallOptions()), request, responseObserver);
    }

    public void ping(com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor request,
        io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getPingMethod(), getCallOptions()), request, responseObserver);
    }

    public void unregister(com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor request,
        io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getUnregisterMethod(), getCallOptions()), request, responseObserver);
    }

    public void query(com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest request,
        io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.serviceregistry.ServiceQueryResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getQueryMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking client: each method waits for the single reply before returning.
   */
  public static final class ServiceRegistryBlockingStub extends io.grpc.stub.AbstractStub<ServiceRegistryBlockingStub> {
    private ServiceRegistryBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ServiceRegistryBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ServiceRegistryBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ServiceRegistryBlockingStub(channel, callOptions);
    }

    /**
     * Returns the server's ServiceDescriptor reply; on a non-OK status the call throws rather than
     * returning a value.
     */
    public com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor register(com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor request) {
      return blockingUnaryCall(
          getChannel(), getRegisterMethod(), getCallOptions(), request);
    }

    public com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor ping(com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor request) {
      return blockingUnaryCall(
          getChannel(), getPingMethod(), getCallOptions(), request);
    }

    public com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor unregister(com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor request) {
      return blockingUnaryCall(
          getChannel(), getUnregisterMethod(), getCallOptions(), request);
    }

    /**
     * Query blocks the same way and returns the whole ServiceQueryResponse as one message, since
     * the call is unary.
     */
    public com.ixsadex.fusion.proto.serviceregistry.ServiceQueryResponse query(com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest request) {
      return blockingUnaryCall(
          getChannel(), getQueryMethod(), getCallOptions(), request);
    }
  }

  /**
   * ListenableFuture client: each method starts the call and hands back a future for its one
   * response.
   */
  public static final class ServiceRegistryFutureStub extends io.grpc.stub.AbstractStub<ServiceRegistryFutureStub> {
    private ServiceRegistryFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ServiceRegistryFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ServiceRegistryFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ServiceRegistryFutureStub(channel, callOptions);
    }

    /**
     * The request is sent as soon as futureUnaryCall starts the call, and cancelling the returned
     * future cancels the RPC.
     */
    public com.google.common.util.concurrent.ListenableFuture<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor> register(
        com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor request) {
      return futureUnaryCall(
          getChannel().newCall(getRegisterMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor> ping(
        com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor request) {
      return futureUnaryCall(
          getChannel().newCall(getPingMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor> unregister(
        com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor request) {
      return futureUnaryCall(
          getChannel().newCall(getUnregisterMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.ixsadex.fusion.proto.serviceregistry.ServiceQueryResponse> query(
        com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getQueryMethod(), getCallOptions()), request);
    }
  }

  /**
   * Route ids used only inside this class: each value is passed once in bindService and matched
   * once in invoke, so adding a call needs a new id in both places; for example Unregister is
   * bound with 2, and case 2 in invoke calls unregister.
   */
  private static final int METHODID_REGISTER = 0;
  private static final int METHODID_PING = 1;
  private static final int METHODID_UNREGISTER = 2;
  private static final int METHODID_QUERY = 3;

  /**
   * One instance is created for each bound method; it implements all four server call shapes, but
   * only the unary invoke has cases, matching the four unary calls of this service.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The implementation that every handler from one bindService call forwards to.
     */
    private final ServiceRegistryImplBase serviceImpl;
    /**
     * Fixed at construction; it selects the switch branch for every request this handler receives.
     */
    private final int methodId;

    MethodHandlers(ServiceRegistryImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The casts are unchecked but hold because bindService pairs each id with the descriptor of
      // matching types; id 3 is only bound to the Query descriptor, so its request is a
      // ServiceQueryRequest and its observer expects ServiceQueryResponse.
      switch (methodId) {
        case METHODID_REGISTER:
          serviceImpl.register((com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor) request,
              (io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor>) responseObserver);
          break;
        case METHODID_PING:
          serviceImpl.ping((com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor) request,
              (io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor>) responseObserver);
          break;
        case METHODID_UNREGISTER:
          serviceImpl.unregister((com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor) request,
              (io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor>) responseObserver);
          break;
        case METHODID_QUERY:
          serviceImpl.query((com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest) request,
              (io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.serviceregistry.ServiceQueryResponse>) responseObserver);
          break;
        // Reached only for an id that bindService never passes, so it signals a broken id pairing
        // rather than bad client input.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Streaming entry point: this service has no streaming calls, so no id has a case here.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Every id falls through to the default and throws AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Links the gRPC descriptors back to the protobuf schema held by RegistryProto; the file and
   * service lookups are repeated on each call rather than cached.
   */
  private static abstract class ServiceRegistryBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ServiceRegistryBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return com.ixsadex.fusion.proto.serviceregistry.RegistryProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks up the service by its short name inside the file, so this string must match the
      // proto declaration.
      return getFileDescriptor().findServiceByName("ServiceRegistry");
    }
  }

  /**
   * File-level supplier, attached to the whole service descriptor rather than to a single method.
   */
  private static final class ServiceRegistryFileDescriptorSupplier
      extends ServiceRegistryBaseDescriptorSupplier {
    ServiceRegistryFileDescriptorSupplier() {}
  }

  /**
   * Method-level supplier; one is created per method descriptor, carrying that method's proto
   * name.
   */
  private static final class ServiceRegistryMethodDescriptorSupplier
      extends ServiceRegistryBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    ServiceRegistryMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolved on demand from the service schema; for example a supplier built with "Query"
      // yields the Query method of ServiceRegistry.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cache for the combined descriptor, published once in the same way as the method caches.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Uses the same class lock as the method getters; Java monitors are re-entrant, so calling those
   * getters from inside this block does not deadlock.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ServiceRegistryGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Adds all four methods under SERVICE_NAME; the builder rejects a method whose full name
          // names another service, so the literals in the method builders must agree with
          // SERVICE_NAME.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ServiceRegistryFileDescriptorSupplier())
              .addMethod(getRegisterMethod())
              .addMethod(getPingMethod())
              .addMethod(getUnregisterMethod())
              .addMethod(getQueryMethod())
              .build();
        }
      }
    }
    // Once built, the same descriptor is returned on every call, and bindService relies on this
    // when checking its bound methods.
    return result;
  }
}
