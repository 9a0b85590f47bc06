/*
 * Describes the unary getPipelineResults RPC of ContentApiService for gRPC, and provides client
 * stubs and a server base class that share one method descriptor. That descriptor and the service
 * descriptor are each built lazily once and cached in volatile static fields, so every stub call
 * and every server binding uses the same instances. Clients get a stub from a Channel, and each
 * call opens a new ClientCall on it. Servers subclass ContentApiServiceImplBase, whose bindService
 * routes incoming calls through MethodHandlers by integer method id to the overridden
 * getPipelineResults.
 */
package com.ixsadex.fusion.proto.connectors.service.content;

public final class ContentApiServiceGrpc {

  private ContentApiServiceGrpc() {}

  public static final String SERVICE_NAME = "ixsadex.connectors.service.content.ContentApiService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineReq,
      com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineRes> getGetPipelineResultsMethod;

  /**
   * Returns the cached descriptor and builds it on first use with double-checked locking. The
   * volatile field is read once into a local, and only when that is null is the class lock taken
   * and the field read again, so concurrent first callers build at most one instance.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "getPipelineResults",
      requestType = com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineReq.class,
      responseType = com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineRes.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineReq,
      com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineRes> getGetPipelineResultsMethod() {
    io.grpc.MethodDescriptor<com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineReq, com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineRes> getGetPipelineResultsMethod;
    if ((getGetPipelineResultsMethod = ContentApiServiceGrpc.getGetPipelineResultsMethod) == null) {
      synchronized (ContentApiServiceGrpc.class) {
        if ((getGetPipelineResultsMethod = ContentApiServiceGrpc.getGetPipelineResultsMethod) == null) {
          // The full name is
          // "ixsadex.connectors.service.content.ContentApiService/getPipelineResults" and must
          // stay equal to SERVICE_NAME plus the method name.
          ContentApiServiceGrpc.getGetPipelineResultsMethod = getGetPipelineResultsMethod = 
              io.grpc.MethodDescriptor.<com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineReq, com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineRes>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "ixsadex.connectors.service.content.ContentApiService", "getPipelineResults"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineReq.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineRes.getDefaultInstance()))
              .setSchemaDescriptor(new ContentApiServiceMethodDescriptorSupplier("getPipelineResults"))
              .build();
        }
      }
    }
    // Returns the local copy so the volatile field is not read a second time.
    return getGetPipelineResultsMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ContentApiServiceStub newStub(io.grpc.Channel channel) {
    // Each call wraps the channel in a new stub with default CallOptions; the with... methods
    // inherited from AbstractStub return copies through build rather than changing this one.
    return new ContentApiServiceStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ContentApiServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Blocking calls run on the calling thread until the server replies or the call fails; a
    // failure surfaces as a StatusRuntimeException.
    return new ContentApiServiceBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ContentApiServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // The returned future completes with the response or fails with the call's status.
    return new ContentApiServiceFutureStub(channel);
  }

  /**
   * Servers extend this class and override getPipelineResults; bindService is final, so subclasses
   * cannot change the method-to-handler wiring.
   */
  public static abstract class ContentApiServiceImplBase implements io.grpc.BindableService {

    /**
     * <pre>
     * RPC to get pipeline results.
     * </pre>
     */
    public void getPipelineResults(com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineReq request,
        io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineRes> responseObserver) {
      // Without an override, each request is answered with an UNIMPLEMENTED status instead of a
      // response.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetPipelineResultsMethod(), responseObserver);
    }

    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      // Pairs the cached method descriptor with a unary handler whose id
      // METHODID_GET_PIPELINE_RESULTS makes MethodHandlers.invoke dispatch back to this instance's
      // getPipelineResults.
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getGetPipelineResultsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineReq,
                com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineRes>(
                  this, METHODID_GET_PIPELINE_RESULTS)))
          .build();
    }
  }

  /**
   * Async stub: the result and any error arrive on the caller's StreamObserver rather than as a
   * return value.
   */
  public static final class ContentApiServiceStub extends io.grpc.stub.AbstractStub<ContentApiServiceStub> {
    private ContentApiServiceStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ContentApiServiceStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ContentApiServiceStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      // Called by the AbstractStub with... methods to produce a copy on the same channel that
      // carries the changed CallOptions.
      return new ContentApiServiceStub(channel, callOptions);
    }

    /**
     * <pre>
     * RPC to get pipeline results.
     * </pre>
     */
    public void getPipelineResults(com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineReq request,
        io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineRes> responseObserver) {
      // Each invocation opens a fresh ClientCall with this stub's CallOptions, sends the single
      // request and half-closes; the response observer then gets one onNext followed by
      // onCompleted, or gets onError.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetPipelineResultsMethod(), getCallOptions()), request, responseObserver);
    }
  }

  public static final class ContentApiServiceBlockingStub extends io.grpc.stub.AbstractStub<ContentApiServiceBlockingStub> {
    private ContentApiServiceBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ContentApiServiceBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ContentApiServiceBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ContentApiServiceBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * RPC to get pipeline results.
     * </pre>
     */
    public com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineRes getPipelineResults(com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineReq request) {
      // Blocks until the single response arrives and returns it.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetPipelineResultsMethod(), getCallOptions(), request);
    }
  }

  public static final class ContentApiServiceFutureStub extends io.grpc.stub.AbstractStub<ContentApiServiceFutureStub> {
    private ContentApiServiceFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ContentApiServiceFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ContentApiServiceFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ContentApiServiceFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * RPC to get pipeline results.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineRes> getPipelineResults(
        com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineReq request) {
      // Starts the call immediately; cancelling the returned future cancels the underlying call.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetPipelineResultsMethod(), getCallOptions()), request);
    }
  }

  /**
   * Index shared by bindService and the MethodHandlers switch; with one method, 0 is its only
   * valid id.
   */
  private static final int METHODID_GET_PIPELINE_RESULTS = 0;

  /**
   * One handler class implements every call-shape interface. The gRPC call helper picks which
   * invoke overload runs, and methodId selects the service method within it.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final ContentApiServiceImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(ContentApiServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The unary and server-streaming helpers use this overload; the casts hold because
      // bindService pairs this id with the PipelineReq/PipelineRes descriptor.
      switch (methodId) {
        case METHODID_GET_PIPELINE_RESULTS:
          serviceImpl.getPipelineResults((com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineReq) request,
              (io.grpc.stub.StreamObserver<com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.PipelineRes>) responseObserver);
          break;
        default:
          // Any id other than the one registered in bindService is a wiring error, not a client
          // error.
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Only the client-streaming and bidirectional helpers call this overload, and the service
      // declares no such method, so every id ends in AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Supplies the protobuf file and service descriptors that gRPC attaches as schema information.
   */
  private static abstract class ContentApiServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ContentApiServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks the service up by its simple name within the proto file; findServiceByName returns
      // null if the file declares no service of that name.
      return getFileDescriptor().findServiceByName("ContentApiService");
    }
  }

  private static final class ContentApiServiceFileDescriptorSupplier
      extends ContentApiServiceBaseDescriptorSupplier {
    ContentApiServiceFileDescriptorSupplier() {}
  }

  private static final class ContentApiServiceMethodDescriptorSupplier
      extends ContentApiServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    ContentApiServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolves the method by its proto name on each call, so the name passed in must match the
      // proto exactly, including case.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached result of getServiceDescriptor, shared across threads through the same double-checked
   * pattern used for the method descriptor.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ContentApiServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Builds the service descriptor from SERVICE_NAME and the method descriptor. gRPC
          // rejects the build if the service part of a method's full name differs from
          // SERVICE_NAME, which is why the two names must stay in step.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ContentApiServiceFileDescriptorSupplier())
              .addMethod(getGetPipelineResultsMethod())
              .build();
        }
      }
    }
    return result;
  }
}
