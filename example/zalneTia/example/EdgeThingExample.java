package zalneTia.example;

import com.thingworx.entities.utils.ThingUtilities;
import com.thingworx.metadata.annotations.ThingworxConfigurationTableDefinition;
import com.thingworx.metadata.annotations.ThingworxConfigurationTableDefinitions;
import com.thingworx.metadata.annotations.ThingworxFieldDefinition;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.primitives.BooleanPrimitive;

import java.io.FileReader;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import zalneTia.CtreeEdgeMQTTThingTemplate;

/**
 * Does the platform's part for one CtreeEdgeMQTTThingTemplate thing: creates the things named in a
 * JSON file, fills the thing's configuration tables from it and runs the actions given after it.
 * An action is a service name, or Persist=true / Persist=false to set the property as a user would.
 */
public class EdgeThingExample {
	public static void main(String[] args) throws Exception {
		try (FileReader reader = new FileReader(args[0])) {
			CtreeEdgeMQTTThingTemplate thing = CreateThing((JSONObject)JSONValue.parse(reader));
			for (int i = 1; i < args.length; i++) {
				if (args[i].startsWith("Persist=")) {
					thing.setPropertyValue("Persist", new BooleanPrimitive(Boolean.valueOf(args[i].substring("Persist=".length()))));
				} else {
					thing.processServiceRequest(args[i]);
				}
				System.out.println(args[i] + ": Persist=" + thing.getPropertyValue("Persist").getStringValue());
			}
		}
	}

	/** Registers the things under "things" and returns the template thing with its tables filled. */
	public static CtreeEdgeMQTTThingTemplate CreateThing(JSONObject config) {
		JSONObject things = (JSONObject)config.get("things");
		for (Object otherName : things.keySet()) {
			Thing other = new Thing();
			other.setName((String)otherName);
			JSONObject baseTypes = (JSONObject)things.get(otherName);
			for (Object property : baseTypes.keySet()) {
				other.addProperty((String)property, BaseTypes.valueOf((String)baseTypes.get(property)), null);
			}
			ThingUtilities.addThing(other);
		}
		CtreeEdgeMQTTThingTemplate thing = new CtreeEdgeMQTTThingTemplate();
		thing.setName((String)config.get("name"));
		for (ThingworxConfigurationTableDefinition table : CtreeEdgeMQTTThingTemplate.class
				.getAnnotation(ThingworxConfigurationTableDefinitions.class).tables()) {
			Object rows = config.get(table.name());
			for (Object row : table.isMultiRow() ? (JSONArray)rows : List.of(rows)) {
				thing.getConfigurationTable(table.name()).getRows().add(Row(table, (JSONObject)row));
			}
		}
		return thing;
	}

	// Holds each value as its field's base type declares it: INTEGER as Integer, BOOLEAN as Boolean, the rest as text.
	private static ValueCollection Row(ThingworxConfigurationTableDefinition table, JSONObject json) {
		ValueCollection row = new ValueCollection();
		for (ThingworxFieldDefinition field : table.dataShape().fields()) {
			Object value = json.get(field.name());
			if (value == null) {
				continue;
			}
			switch (field.baseType()) {
			case "INTEGER":
				row.put(field.name(), ((Number)value).intValue());
				break;
			case "BOOLEAN":
				row.put(field.name(), (Boolean)value);
				break;
			default:
				row.put(field.name(), value.toString());
			}
		}
		return row;
	}
}
