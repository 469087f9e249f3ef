// Stand-in for the ThingWorx platform API; not part of the extension. It also does the platform's
// part that the templates rely on: declared properties, DataChange subscriptions and services.
package com.thingworx.things;

import com.thingworx.metadata.PropertyDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinitions;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxSubscription;
import com.thingworx.metadata.annotations.ThingworxSubscriptions;
import com.thingworx.things.properties.ThingProperty;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.ConfigurationTable;
import com.thingworx.types.primitives.BooleanPrimitive;
import com.thingworx.types.primitives.IPrimitiveType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Objects;

public class Thing {
	private String name;
	private final HashMap<String, ThingProperty> properties = new HashMap<String, ThingProperty>();
	private final HashMap<String, ConfigurationTable> configurationTables = new HashMap<String, ConfigurationTable>();

	/** Gives the thing the properties that its class declares, a BOOLEAN at its defaultValue aspect. */
	public Thing() {
		ThingworxPropertyDefinitions definitions = getClass().getAnnotation(ThingworxPropertyDefinitions.class);
		// Only a BOOLEAN property takes its defaultValue aspect here, so other properties start
		// null in this stub, whereas ThingWorx applies the defaultValue aspect to other base types
		// too.
		for (ThingworxPropertyDefinition definition : definitions == null ? new ThingworxPropertyDefinition[0] : definitions.properties()) {
			BaseTypes baseType = BaseTypes.valueOf(definition.baseType());
			IPrimitiveType value = null;
			for (String aspect : definition.aspects()) {
				if (baseType == BaseTypes.BOOLEAN && aspect.startsWith("defaultValue:")) {
					value = new BooleanPrimitive(Boolean.valueOf(aspect.substring("defaultValue:".length())));
				}
			}
			addProperty(definition.name(), baseType, value);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addProperty(String name, BaseTypes baseType, IPrimitiveType value) {
		properties.put(name, new ThingProperty(new PropertyDefinition(baseType), value));
	}

	public ThingProperty getProperty(String name) {
		return properties.get(name);
	}

	public IPrimitiveType getPropertyValue(String name) {
		return properties.get(name).getValue();
	}

	/** A change of value calls the handler of each DataChange subscription of this thing to that property. */
	public void setPropertyValue(String name, IPrimitiveType value) throws Exception {
		ThingProperty property = properties.get(name);
		IPrimitiveType old = property.getValue();
		property.setValue(value);
		ThingworxSubscriptions subscriptions = getClass().getAnnotation(ThingworxSubscriptions.class);
		// Writing the same value again calls no handler, and neither does a thing without
		// subscriptions. The first write after null always counts as a change, and the
		// dataChangeType aspect that ThingWorx honours is not read.
		if (subscriptions == null || (old != null && Objects.equals(old.getValue(), value.getValue()))) {
			return;
		}
		for (ThingworxSubscription subscription : subscriptions.subscriptions()) {
			if (subscription.enabled() && subscription.source().isEmpty() && subscription.eventName().equals("DataChange")
					&& subscription.sourceProperty().equals(name)) {
				processServiceRequest(subscription.handler());
			}
		}
	}

	/** Invokes the service that a @ThingworxServiceDefinition of this thing names. */
	public void processServiceRequest(String serviceName) throws Exception {
		for (Method method : getClass().getMethods()) {
			ThingworxServiceDefinition definition = method.getAnnotation(ThingworxServiceDefinition.class);
			if (definition != null && definition.name().equals(serviceName)) {
				try {
					// Invoked with no arguments, so only parameterless service methods can run
					// here, unlike ThingWorx, which passes @ThingworxServiceParameter values to
					// services.
					method.invoke(this);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e;
				}
				return;
			}
		}
		throw new Exception("Thing [" + name + "] has no service [" + serviceName + "]");
	}

	public ConfigurationTable getConfigurationTable(String table) {
		return configurationTables.computeIfAbsent(table, t -> new ConfigurationTable());
	}

	/** Single-row tables: the value in the first row. */
	public Object getConfigurationSetting(String table, String field) {
		return getConfigurationTable(table).getRows().get(0).getValue(field);
	}

	public String getStringConfigurationSetting(String table, String field) {
		return getConfigurationTable(table).getRows().get(0).getStringValue(field);
	}
}
