/*
 * Serves one plugin's bidirectional gRPC stream. Inbound PluginCall messages arrive through
 * onNext, and outbound ApiCall messages go out through the wrapped ServerCallStreamObserver. The
 * first message must be CONNECTREQ, which stores the plugin info and parsed schema; the id, type,
 * schema and equality all read that stored request. After that, sendRequest registers a callback
 * under a request id and writes the call, and onNext routes each later message with that id to the
 * callback until it returns true. Inbound messages are pulled one at a time, driven by the ready
 * handler and by onNext itself.
 */
package com.ixsadex.fusion.service.connector;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.rpc.Code;
import com.google.rpc.Status;
import com.ixsadex.fusion.schema.types.ObjectType;
import com.ixsadex.fusion.service.proto.connector.ConnApiProto;

import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class ConnectorServerStreamObserver implements StreamObserver<ConnApiProto.PluginCall> {
	private static final Logger logger = LogManager.getLogger(ConnectorServerStreamObserver.class);

	/**
	 * Counts requests whose handler is registered and not yet done. sendRequest increments it, and
	 * it is decremented when a handler finishes or is replaced.
	 */
	private final AtomicInteger outstandingRequests = new AtomicInteger();
	private final AtomicBoolean stopped = new AtomicBoolean();
	private final AtomicReference<Throwable> failureCause = new AtomicReference<>();

	private final ServerCallStreamObserver<ConnApiProto.ApiCall> pluginStreamObserver;
	private final Consumer<ConnectorServerStreamObserver> connectListener;
	private final Consumer<ConnectorServerStreamObserver> completedListener;
	private final BiConsumer<ConnectorServerStreamObserver, Throwable> errorListener;

	/**
	 * Maps a request id to the handler for its responses. An entry is removed when the caller's
	 * function returns true or throws.
	 */
	private final ConcurrentMap<String, PluginResponseConsumer> pluginResponseConsumers = Maps.newConcurrentMap();

	private ConnApiProto.ConnectReq initialConnectRequest;
	private final ObjectMapper om = new ObjectMapper();
	private ObjectType schema;
	
	/**
	 * Set when the ready handler issues a request(1). onNext clears it when the stream is not
	 * ready, so the next ready event asks for one more message.
	 */
	final AtomicBoolean wasReady = new AtomicBoolean(false);
	
	/**
	 * Default update limit of 5 * 1000 = 5000 ms, passed by the two-argument sendRequest.
	 */
	static final long MAX_RESPONSE_UPDATE_TIME = 5 * 1000;

	public ConnectorServerStreamObserver(StreamObserver<ConnApiProto.ApiCall> so,
																			 Consumer<ConnectorServerStreamObserver> connectListener,
																			 Consumer<ConnectorServerStreamObserver> completedListener,
																			 BiConsumer<ConnectorServerStreamObserver, Throwable> errorListener) {
		// The cast requires a server-side observer; any other StreamObserver fails here with
		// ClassCastException.
		this.pluginStreamObserver = (ServerCallStreamObserver<ConnApiProto.ApiCall>)so;
		this.connectListener = connectListener;
		this.completedListener = completedListener;
		this.errorListener = errorListener;
		
		// With automatic flow control off, gRPC delivers nothing until request is called, so the
		// handler below issues the first request(1). The compareAndSet limits this to one request
		// per ready cycle: two ready events in a row yield only one request until onNext resets
		// the flag.
		this.pluginStreamObserver.disableAutoInboundFlowControl();
		this.pluginStreamObserver.setOnReadyHandler(() -> {
			if (pluginStreamObserver.isReady() && wasReady.compareAndSet(false,true)) {
				logger.debug("READY");
				pluginStreamObserver.request(1);
			}
		});		
	}

	public int getOutstandingRequests() {
		return outstandingRequests.get();
	}

	/**
	 * This getter and the other info getters read the stored connect request, so they need a prior
	 * CONNECTREQ.
	 */
	public String getPluginType() {
		return initialConnectRequest.getInfo().getType();
	}

	public String getConnectionId() {
		return initialConnectRequest.getInfo().getId();
	}

	public ObjectType getSchema() {
		return schema;
	}

	public ConnApiProto.PluginInfoRes getInfo() {
		return initialConnectRequest.getInfo();
	}
	
	public static class PluginResponseTimeout extends RuntimeException {
		public PluginResponseTimeout(String msg) {
			super(msg);
		}
	}

	/**
	 * Send a request to the plugin
	 * 
	 * @param apiCall - the message to send to the plugin
	 * @param consumer - a call back block to receive the plugin response - may receive 1 or more responses to the same request
	 * @param maxUpdateTime - max time in MS w/o a response (not enforced)
	 * @param maxTotalTime - the total amount to time for this request irrespective of responses (not enforced)
	 * @throws InterruptedException - declared for callers
	 */  
	public void sendRequest(ConnApiProto.ApiCall apiCall, Function<ConnApiProto.PluginCall,Boolean> consumer, 
			                    long maxUpdateTime, long maxTotalTime) throws InterruptedException {

		CountDownLatch latch = new CountDownLatch(1);
		AtomicLong lastCheckinTime = new AtomicLong(System.currentTimeMillis());
		long startedAt = System.currentTimeMillis();
		//TODO: implement a timeout if the caller has not received any response w/in maxTime
		
		// ensure that a one-to-many call is synchronized so all writes to the plugin don't get randomly mixed up with other requests
		synchronized (pluginStreamObserver) {
			outstandingRequests.incrementAndGet();
			// Each response stamps lastCheckinTime and is then passed to the caller's function. A
			// true result or an exception ends the request: the handler is removed, the
			// outstanding count drops and the latch is released.
			final PluginResponseConsumer handler = new PluginResponseConsumer(apiCall, (msg)->{ 	
				lastCheckinTime.set(System.currentTimeMillis());			
				Boolean done = false;
				
				// If the handler has already been removed, just return
				if (!pluginResponseConsumers.containsKey(apiCall.getRequestId())) {
					return;
				}
														
				try {
					done = consumer.apply(msg);
				} 
				catch (Exception e) { 
					logger.error("Problem while accepting plugin message", e);
					// A throwing callback counts as done, so it is not invoked again for later
					// messages.
					done = true;
				} finally {
					if (done) {
						logger.debug("Done: {}", msg);
						pluginResponseConsumers.remove(apiCall.getRequestId());
						outstandingRequests.decrementAndGet();
						latch.countDown();
					}
				}								
			});			
			
			// On a duplicate requestId, the new handler replaces the one already in the map and
			// receives the responses; the replaced request no longer counts as outstanding.
			if (pluginResponseConsumers.put(apiCall.getRequestId(), handler) != null) {
				logger.warn("Consumer for requestId [{}] has been replaced",apiCall.getRequestId());
				outstandingRequests.decrementAndGet();
			}
			
			// The handler is put in the map before the write, so a reply cannot arrive ahead of
			// its handler. Holding the lock means concurrent senders never interleave onNext calls
			// on the shared gRPC observer.
			pluginStreamObserver.onNext(apiCall);																			
		}										
	}
	
	public void sendRequest(ConnApiProto.ApiCall apiCall, Function<ConnApiProto.PluginCall,Boolean> consumer) 
			throws InterruptedException 
	{
		sendRequest(apiCall, consumer, MAX_RESPONSE_UPDATE_TIME, -1L);
	}

	@Override
	public void onNext(ConnApiProto.PluginCall pluginCall) {			
		// A missing id is only logged; the message still goes through the switch.
		if (Strings.isNullOrEmpty(pluginCall.getRequestId())) {
			logger.warn(String.format("%s message is missing a 'requestId'", pluginCall.getMessageCase()));
		}
				
		try {			
			try {
				switch (pluginCall.getMessageCase()) {
					case CONNECTREQ:						
						try {
							logger.debug("Received connect() call from plugin client: {}/{}", 
									pluginCall.getConnectReq().getInfo().getType(), 
									pluginCall.getConnectReq().getInfo().getId());
							// Parsing the schema JSON can throw IOException. That fails the stream
							// via onError instead of reaching the generic catch below.
							setInitialConnectMetadata(pluginCall.getConnectReq());
							connectListener.accept(this);
							// Acknowledges the connect using a fresh random request id that is not
							// registered in pluginResponseConsumers.
							pluginStreamObserver.onNext(ConnApiProto.ApiCall.newBuilder()
									.setRequestId(UUID.randomUUID().toString())
									.setConnectRes(ConnApiProto.ConnectRes.newBuilder().setStatus(ConnApiProto.ConnectStatus.SUCCESS).build())
									.build());
						} catch (IOException e) {
							logger.error("Problem with connect() request", e);
							pluginStreamObserver.onError(e);
						}
						break;

					default:
						// Routes by request id. A message with no registered handler, such as a
						// reply after its request finished, is logged and dropped.
						if (pluginResponseConsumers.containsKey(pluginCall.getRequestId())) {
							pluginResponseConsumers.get(pluginCall.getRequestId()).accept(pluginCall);
						} else {
							logger.debug("Received plugin message without a consumer: {}", pluginCall);							
						}
						break;
				}		
			} catch (Exception e) {
				// Any other exception, for example from connectListener, is sent to the plugin as
				// a Status with code UNKNOWN. It carries the exception's message, or an empty
				// message when there is none.
				logger.warn("Problem while preparing call to plugin", e);
				pluginStreamObserver.onNext(ConnApiProto.ApiCall.newBuilder()
						.setRequestId(UUID.randomUUID().toString())
						.setStatus(Status.newBuilder().setCode(Code.UNKNOWN.getNumber()).setMessage(Strings.nullToEmpty(e.getMessage())))
						.build());		
			}
		} finally {
			// keep requesting more messages until all done
			if (pluginStreamObserver.isReady()) {			
				// Pulls the next message only while the outbound side is ready. Otherwise wasReady
				// is cleared so that the ready handler requests it later.
				pluginStreamObserver.request(1);
			} else {
				wasReady.set(false);
			}
		}
	}

	@Override
	public void onError(Throwable t) {
		logger.error("Plugin connection error / disconnected", t);
		// Stores the cause, then hands this connection and the cause to errorListener.
		this.failureCause.set(t);
		this.errorListener.accept(this, t);
	}

	@Override
	public void onCompleted() {
		// Marks the stream stopped before notifying completedListener.
		this.stopped.set(true);
		this.completedListener.accept(this);
	}
	
	public void setInitialConnectMetadata(ConnApiProto.ConnectReq initialConnectMetadata) throws IOException {
		this.initialConnectRequest = initialConnectMetadata;
		// The schema arrives as a JSON string in the plugin info and is mapped to ObjectType with
		// Jackson.
		this.schema = om.readValue(this.initialConnectRequest.getInfo().getSchema(), ObjectType.class);
	}

	/**
	 * Pairs a request with the callback that receives its responses; accept only forwards each
	 * message.
	 */
	static class PluginResponseConsumer implements Consumer<ConnApiProto.PluginCall> {

		private final ConnApiProto.ApiCall apiCall;
		private final Consumer<ConnApiProto.PluginCall> consumer;

		public PluginResponseConsumer(ConnApiProto.ApiCall apiCall, Consumer<ConnApiProto.PluginCall> consumer) {
			this.apiCall = apiCall;
			this.consumer = consumer;
		}

		@Override
		public void accept(ConnApiProto.PluginCall pluginCall) {				
			consumer.accept(pluginCall);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final ConnectorServerStreamObserver that = (ConnectorServerStreamObserver) o;
		// Two connections are equal when both connection id and plugin type match, so both must
		// already have received their connect request.
		return getConnectionId().equals(that.getConnectionId()) && getPluginType().equals(that.getPluginType());
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares.
		return Objects.hash(getConnectionId(), getPluginType());
	}
}
