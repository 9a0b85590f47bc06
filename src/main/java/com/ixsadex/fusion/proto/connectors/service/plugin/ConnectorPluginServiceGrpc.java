/*
 * Describes the bidirectional-streaming Connect RPC of ConnectorPluginService, in which PluginCall
 * messages flow from client to server and ApiCall messages flow back. It provides client stubs and
 * a server base class that share one lazily cached method descriptor. On the server, bindService
 * registers a bidi handler that hands each new stream to MethodHandlers, which calls the
 * overridden connect to get the observer for incoming PluginCall messages. On the client, the
 * async stub's connect returns an observer for sending PluginCall messages, while ApiCall
 * responses arrive on the observer passed in.
 */
package com.ixsadex.fusion.proto.connectors.service.plugin;

public final class ConnectorPluginServiceGrpc {

  private ConnectorPluginServiceGrpc() {}

  public static final String SERVICE_NAME = "ixsadex.connectors.service.plugin.ConnectorPluginService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.PluginCall,
      com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.ApiCall> getConnectMethod;

  /**
   * Lazily builds and caches the BIDI_STREAMING descriptor with double-checked locking; both
   * directions are marshalled as protobuf messages parsed against their default instances.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Connect",
      requestType = com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.PluginCall.class,
      responseType = com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.ApiCall.class,
      methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
  public static io.grpc.MethodDescriptor<com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.PluginCall,
      com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.ApiCall> getConnectMethod() {
    io.grpc.MethodDescriptor<com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.PluginCall, com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.ApiCall> getConnectMethod;
    if ((getConnectMethod = ConnectorPluginServiceGrpc.getConnectMethod) == null) {
      synchronized (ConnectorPluginServiceGrpc.class) {
        if ((getConnectMethod = ConnectorPluginServiceGrpc.getConnectMethod) == null) {
          // The full name is
          // "ixsadex.connectors.service.plugin.ConnectorPluginService/Connect". The capital C
          // must match the proto method name.
          ConnectorPluginServiceGrpc.getConnectMethod = getConnectMethod = 
              io.grpc.MethodDescriptor.<com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.PluginCall, com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.ApiCall>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "ixsadex.connectors.service.plugin.ConnectorPluginService", "Connect"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.PluginCall.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.ApiCall.getDefaultInstance()))
              .setSchemaDescriptor(new ConnectorPluginServiceMethodDescriptorSupplier("Connect"))
              .build();
        }
      }
    }
    return getConnectMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ConnectorPluginServiceStub newStub(io.grpc.Channel channel) {
    // The async stub is the only one of the three with a connect method, since a bidirectional
    // stream needs observers in both directions.
    return new ConnectorPluginServiceStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ConnectorPluginServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // The blocking stub declares no call methods because the only RPC streams in both directions,
    // which a blocking call cannot express.
    return new ConnectorPluginServiceBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ConnectorPluginServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // The future stub likewise has no call methods; it can still be created and configured but has
    // nothing to invoke.
    return new ConnectorPluginServiceFutureStub(channel);
  }

  /**
   * Server implementations override connect to return their own observer for incoming PluginCall
   * messages and write ApiCall replies to responseObserver.
   */
  public static abstract class ConnectorPluginServiceImplBase implements io.grpc.BindableService {

    public io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.PluginCall> connect(
        io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.ApiCall> responseObserver) {
      // The default returns an observer that ignores client messages and closes the call with an
      // UNIMPLEMENTED status.
      return io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall(getConnectMethod(), responseObserver);
    }

    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      // Wires the Connect descriptor to asyncBidiStreamingCall, which invokes the
      // observer-returning MethodHandlers.invoke overload with METHODID_CONNECT for each new
      // stream.
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getConnectMethod(),
            io.grpc.stub.ServerCalls.asyncBidiStreamingCall(
              new MethodHandlers<
                com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.PluginCall,
                com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.ApiCall>(
                  this, METHODID_CONNECT)))
          .build();
    }
  }

  public static final class ConnectorPluginServiceStub extends io.grpc.stub.AbstractStub<ConnectorPluginServiceStub> {
    private ConnectorPluginServiceStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ConnectorPluginServiceStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ConnectorPluginServiceStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ConnectorPluginServiceStub(channel, callOptions);
    }

    public io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.PluginCall> connect(
        io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.ApiCall> responseObserver) {
      // Opens the stream at once and returns the request observer. The caller sends PluginCall
      // messages with onNext and must finish with onCompleted or onError, while ApiCall messages
      // and the final status arrive on responseObserver.
      return io.grpc.stub.ClientCalls.asyncBidiStreamingCall(
          getChannel().newCall(getConnectMethod(), getCallOptions()), responseObserver);
    }
  }

  public static final class ConnectorPluginServiceBlockingStub extends io.grpc.stub.AbstractStub<ConnectorPluginServiceBlockingStub> {
    private ConnectorPluginServiceBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ConnectorPluginServiceBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ConnectorPluginServiceBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      // Called when an AbstractStub with... method needs a copy with new CallOptions; the copy
      // still has no call methods.
      return new ConnectorPluginServiceBlockingStub(channel, callOptions);
    }
  }

  public static final class ConnectorPluginServiceFutureStub extends io.grpc.stub.AbstractStub<ConnectorPluginServiceFutureStub> {
    private ConnectorPluginServiceFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ConnectorPluginServiceFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ConnectorPluginServiceFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ConnectorPluginServiceFutureStub(channel, callOptions);
    }
  }

  /**
   * Sole method id; bindService and both invoke switches use it to route to connect.
   */
  private static final int METHODID_CONNECT = 0;

  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final ConnectorPluginServiceImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(ConnectorPluginServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The unary and server-streaming helpers are never registered here, so this overload has no
      // valid id.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_CONNECT:
          // Returns the implementation's request observer so gRPC can feed it each PluginCall; the
          // casts hold because METHODID_CONNECT is only paired with the PluginCall/ApiCall
          // descriptor.
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.connect(
              (io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.ApiCall>) responseObserver);
        default:
          // Reached only if a handler is created with an unregistered id.
          throw new AssertionError();
      }
    }
  }

  /**
   * Exposes the proto file and service descriptors as schema information attached to the gRPC
   * descriptors.
   */
  private static abstract class ConnectorPluginServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ConnectorPluginServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // The name must match the service declared in the proto file; findServiceByName returns null
      // otherwise.
      return getFileDescriptor().findServiceByName("ConnectorPluginService");
    }
  }

  /**
   * Attached to the service descriptor; it adds nothing to the base supplier beyond a distinct
   * type.
   */
  private static final class ConnectorPluginServiceFileDescriptorSupplier
      extends ConnectorPluginServiceBaseDescriptorSupplier {
    ConnectorPluginServiceFileDescriptorSupplier() {}
  }

  private static final class ConnectorPluginServiceMethodDescriptorSupplier
      extends ConnectorPluginServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    ConnectorPluginServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Looks up "Connect" by its exact, case-sensitive proto name each time it is asked.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ConnectorPluginServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Built once under the class lock after a second null check; addMethod pulls in the
          // cached Connect descriptor, whose full name must carry SERVICE_NAME as its service part
          // for the build to succeed.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ConnectorPluginServiceFileDescriptorSupplier())
              .addMethod(getConnectMethod())
              .build();
        }
      }
    }
    return result;
  }
}
