/*
 * Keeps the live plugin connections grouped by plugin type and sends requests to them. register,
 * unregister and the lookups synchronize on the registry. A type's entry is removed once its list
 * empties, so any present list holds at least one connection. sendAndReceive forwards a request to
 * a randomly chosen connection of the type with a streaming callback, and sendAndGetOne builds on
 * it to block for the first reply.
 */
package com.ixsadex.fusion.service.connector;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ixsadex.fusion.schema.types.ObjectType;
import com.ixsadex.fusion.service.proto.connector.ConnApiProto;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectorServerStreamObserverRegistry {

	private static final Logger logger = LogManager.getLogger(ConnectorServerStreamObserverRegistry.class);

	/**
	 * Plugin type to its connections. The lists are plain ArrayLists, guarded by this registry's
	 * lock in the methods here.
	 */
	private final ConcurrentMap<String, List<ConnectorServerStreamObserver>> pluginListeners;

	public ConnectorServerStreamObserverRegistry() {
		this.pluginListeners = Maps.newConcurrentMap();
	}
	
	/**
	 * Roughly, Function<ConnApiProto.PluginCall,Boolean> is in fact:
	 *   Consumer<ConnApiProto.PluginCall> ..... a void accept(T t) method
	 *   Supplier<Boolean> ..... a Boolean get() method
	 */
	public void sendAndReceive(String pluginType, ConnApiProto.ApiCall request,
			                       // blocks must return True when done
			                       // this function could be called to receive 1 or more responses from the plugin client
			                       Function<ConnApiProto.PluginCall,Boolean> pluginResponseConsumer) 
	{				
		ConnectorServerStreamObserver pluginConnection = selectAPluginListener(pluginType);
		logger.debug("Selected plugin connection: {}", pluginConnection.getInfo().getId());
		try {
			pluginConnection.sendRequest(request, pluginResponseConsumer);
		} catch (InterruptedException ie) {			
			// Restores the interrupt flag before wrapping, so callers further up can still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new RuntimeException(ie);
		} catch (IllegalStateException ise) {
			// Any other failure, including IllegalStateException, is wrapped in
			// PluginRequestFailedException.
			throw new PluginRequestFailedException(ise);
		} catch (Exception e) {
			throw new PluginRequestFailedException(e);
		}
	}
	
	public ConnApiProto.PluginCall sendAndGetOne(String pluginType, ConnApiProto.ApiCall request) {
		AtomicReference<ConnApiProto.PluginCall> result = new AtomicReference<>();
		CountDownLatch latch = new CountDownLatch(1);
		// Returning true ends the request after the first message, so only one reply is kept.
		sendAndReceive(pluginType, request, msg -> {
			result.set(msg);
			latch.countDown();
			return true; // done waiting
		});
		
		try {
			// Waits up to 30 seconds; on timeout it throws a RuntimeException naming the plugin
			// type and the request class.
			if (latch.await(30, TimeUnit.SECONDS))
				return result.get();
			else
				throw new RuntimeException(String.format("Timeout Exception plugin type '%s' - '%s'",pluginType,request.getClass()));
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(ie);
		}		
	}

	public static class PluginRequestFailedException extends RuntimeException {
		public PluginRequestFailedException(Exception e) {
			super(e);
		}
	}	
	
	public ConnectorServerStreamObserver selectAPluginListener(String pluginType) {
		synchronized (this) {
			List<ConnectorServerStreamObserver> byType = pluginListeners.get(pluginType);
			// nextInt(size) already yields 0..size-1, for example 0..2 for three connections, so
			// the modulo leaves it unchanged. The type must be registered, since the list is read
			// without a null check.
			int randIndex = ThreadLocalRandom.current().nextInt(byType.size()) % byType.size();
			return byType.get(randIndex);
		}
	}

	public synchronized boolean hasPluginListener(String pluginType) {
		// True only for a type with at least one connection.
		return pluginListeners.containsKey(pluginType) && !pluginListeners.get(pluginType).isEmpty();
	}

	public ConcurrentMap<String, List<ConnectorServerStreamObserver>> getPluginListeners() {
		// Returns the registry's own map, not a copy.
		return pluginListeners;
	}

	public synchronized Optional<ObjectType> getSchema(String type) {
		if (hasPluginListener(type)) {
			// Uses the first connection's schema. An unavailable type throws instead of returning
			// an empty Optional.
			return Optional.of(pluginListeners.get(type).get(0).getSchema());
		}
		throw new RuntimeException(String.format("Plugin for type [%s] is not available.", type));
	}

	@Override
	public String toString() {
		// Renders each type with its connection count, for example {typeA=[2]}.
		return getPluginListeners().entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e -> "[" + e.getValue().size() + "]")).toString();
	}

	public synchronized void unregister(ConnectorServerStreamObserver listener) {
		String type = listener.getPluginType();
		logger.debug("Preparing to unregister Connector: {}", type);

		// A missing type or a missing instance is only logged, and the method returns without
		// change.
		if (!getPluginListeners().containsKey(type)) {
			logger.warn("Connector plugin of type '{}' is not registered, can't unregister", type);
			return;
		}

		List<ConnectorServerStreamObserver> listeners = getPluginListeners().get(listener.getPluginType());
		if (!listeners.contains(listener)) {
			logger.warn("Connector plugin of type '{}', instance '{}' is not registered, can't unregister", type, listener);
			return;
		}

		unregisterImpl(listener);
		logger.info("Un-registered Connector type '{}' with id: '{}'",listener.getPluginType(),listener.getInfo().getId());
	}

	private void unregisterImpl(ConnectorServerStreamObserver listener) {
		String type = listener.getPluginType();

		List<ConnectorServerStreamObserver> listeners = getPluginListeners().get(listener.getPluginType());
		// Removal matches by equals, that is, by connection id and plugin type.
		if (listeners.remove(listener)) {
			logger.debug("Unregistered Connector plugin of type '{}', instance {} ... remaining set of Connectors is: {}", 
					type, listener, this);
		}
		// Dropping the empty list keeps every present list non-empty, which selectAPluginListener
		// depends on.
		if (listeners.isEmpty()) {
			getPluginListeners().remove(type);
		}
	}

	public synchronized void register(ConnectorServerStreamObserver listener) {
		String type = listener.getPluginType();
		if (getPluginListeners().containsKey(type)) {
			// need to cleanup previous registration(s)
			List<ConnectorServerStreamObserver> listeners = getPluginListeners().get(listener.getPluginType());
			// A connection equal by id and type to an existing one is removed first. Reconnecting
			// with the same id therefore replaces the old entry instead of adding a duplicate.
			if (listeners.contains(listener))
				unregisterImpl(listener);
		}
		
		logger.info("Registering Connector type '{}' with id: '{}'",listener.getPluginType(),listener.getInfo().getId());
		
		// will create a new list if not present, or add listener to existing list ...
		getPluginListeners().compute(listener.getPluginType(), (k,v) -> {
				List<ConnectorServerStreamObserver> l = (v == null) ? Lists.newArrayList() : v;
				l.add(listener);
				return l;
		});
		
		logger.debug("Done registering ... new set of Connectors is: {}", this);
	}	
}
