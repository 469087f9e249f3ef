/*
 * Implements a ThingWorx thing template that tells an edge persistence service, over MQTT, which
 * thing properties to store and when to start or stop storing them. Changing the Persist property
 * raises its DataChange event, whose subscription calls UpdatePersistenceStatus, which picks
 * StartPersistence or StopPersistence. Those services read every row of the
 * PropertiesPersistedOnTheEdge table and merge the rows into one JSON request per table name. They
 * then open a short-lived MQTT connection from the SystemTopic settings, publish each request to
 * the system topic, and close the connection.
 */
package zalneTia;

import com.thingworx.entities.utils.ThingUtilities;
import com.thingworx.logging.LogUtilities;
import com.thingworx.metadata.annotations.ThingworxBaseTemplateDefinition;
import com.thingworx.metadata.annotations.ThingworxConfigurationTableDefinition;
import com.thingworx.metadata.annotations.ThingworxConfigurationTableDefinitions;
import com.thingworx.metadata.annotations.ThingworxDataShapeDefinition;
import com.thingworx.metadata.annotations.ThingworxFieldDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinitions;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.metadata.annotations.ThingworxSubscription;
import com.thingworx.metadata.annotations.ThingworxSubscriptions;
import com.thingworx.things.Thing;
import com.thingworx.things.properties.ThingProperty;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.collections.ValueCollectionList;
import com.thingworx.types.primitives.BooleanPrimitive;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;

/**
 * Declares the configuration tables, the Persist flag and the subscription that ties Persist
 * changes to UpdatePersistenceStatus. Persist is persistent and defaults to false, so the last
 * start or stop choice survives a restart of the thing.
 */
@ThingworxBaseTemplateDefinition(name = "GenericThing")
@ThingworxConfigurationTableDefinitions(tables = {
		@ThingworxConfigurationTableDefinition(name = "PropertiesPersistedOnTheEdge", 
				description = "Thing properties to be persisted on the Edge", isMultiRow = true, ordinal = 0, 
				dataShape = @ThingworxDataShapeDefinition(fields = {
						@ThingworxFieldDefinition(name = "Thing", description = "Thing name", baseType = "THINGNAME", aspects = {"isRequired:true"}, 
								ordinal = 0),
						@ThingworxFieldDefinition(name = "Property", description = "Property name", baseType = "STRING", aspects = {"isRequired:true"},
								ordinal = 2),
						@ThingworxFieldDefinition(name = "Topic", description = "MQTT topic mapped to the thing property", baseType = "STRING", aspects = {"isRequired:true"},
								ordinal = 3),
						@ThingworxFieldDefinition(name = "Tag", description = "MQTT message tag mapped to the thing property", baseType = "STRING", 
								ordinal = 4),
						@ThingworxFieldDefinition(name = "Threads", description = "Number of threads used for the persistence", baseType = "INTEGER", 
								aspects = {"defaultValue:1"}, ordinal = 5),
						@ThingworxFieldDefinition(name = "Database", description = "Database name where the property should be persisted", baseType = "STRING", 
								aspects = {"defaultValue:ctreeSQL"}, ordinal = 6),
						@ThingworxFieldDefinition(name = "Table", description = "Table name where the property should be persisted", baseType = "STRING", 
								ordinal = 7),
						@ThingworxFieldDefinition(name = "TimeStamp", description = "Flag indicating if a Timestamp must be automatically added", baseType = "BOOLEAN", 
								aspects = {"defaultValue:true"}, ordinal = 8),
						@ThingworxFieldDefinition(name = "AutoPurgeUnit", description = "Timestamp unit used for partitioning the persisted table", baseType = "STRING", 
								aspects = {"defaultValue:none", "selectOptions:none|minute|hour|day|month|year"}, ordinal = 9),
						@ThingworxFieldDefinition(name = "AutoPurgeHistory", description = "Number of units (partitions) that will be kept as historic data", baseType = "INTEGER", 
						aspects = {"defaultValue:1"}, ordinal = 10)
				})),
		@ThingworxConfigurationTableDefinition(name = "SystemTopic", description = "MQTT System topic to control c-treeEdge instance", isMultiRow = false, ordinal = 1, 
				dataShape = @ThingworxDataShapeDefinition(fields = {
						@ThingworxFieldDefinition(name = "ServerName", description = "Broker host name or IP address", baseType = "STRING", 
								aspects = {"isRequired:true", "defaultValue:localhost"}, 
								ordinal = 0),
						@ThingworxFieldDefinition(name = "ServerPort", description = "Broker port number", baseType = "INTEGER", aspects = {"defaultValue:1883"}, 
								ordinal = 1),
						@ThingworxFieldDefinition(name = "UserName", description = "User name", baseType = "STRING", 
								ordinal = 2),
						@ThingworxFieldDefinition(name = "UserPassword", description = "User password", baseType = "PASSWORD", 
								ordinal = 3),
						@ThingworxFieldDefinition(name = "UseSSL", description = "Use SSL connection", baseType = "BOOLEAN", 
								aspects = {"defaultValue:false"}, ordinal = 4),
						@ThingworxFieldDefinition(name = "SystemTopic", description = "System topic name", baseType = "STRING", aspects = {"defaultValue:ctree/system/edge"}, 
								ordinal = 5)
				}))
})
@ThingworxPropertyDefinitions(properties = {
		@ThingworxPropertyDefinition(name = "Persist", description = "Flag indicating if the c-treeEdge is persisting or not on the Edge", 
				baseType = "BOOLEAN", category = "", aspects = {"defaultValue:false", "isPersistent:true", "dataChangeType:VALUE"}, isLocalOnly = false)
})
@ThingworxSubscriptions(subscriptions = {
		@ThingworxSubscription(source = "", eventName = "DataChange", sourceProperty = "Persist", handler = "UpdatePersistenceStatus", enabled = true)
})
public class CtreeEdgeMQTTThingTemplate extends Thing {
	private static final long serialVersionUID = 1L;

	// One logger is shared by all instances of the template; it traces service entry and exit and
	// records failures.
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(CtreeEdgeMQTTThingTemplate.class);

	// StartPersistence works in two passes when Persist is false. It only sets Persist to true,
	// and the resulting DataChange re-enters this method through UpdatePersistenceStatus with the
	// flag already true, so the requests are published once, on that second call.
	@ThingworxServiceDefinition(name = "StartPersistence", description = "Service for starting the persistence on the Edge. It will create a system "
			+ "operation payload and publish it on the System MQTT Topic.", category = "", isAllowOverride = false, aspects = {"isAsync:false"})
	@ThingworxServiceResult(name = "Result", description = "", baseType = "NOTHING", aspects = {})
	public void
	StartPersistence() throws Exception {
		// Persist is a BOOLEAN property, so the value unboxes to a boolean here.
		if (!(boolean)getPropertyValue("Persist").getValue()) {
			this.setPropertyValue("Persist", new BooleanPrimitive(true));
		} else {
			_logger.trace("Entering Service: StartPersistence");
			try {
				// The requests are keyed by the Table column, so rows naming the same table merge
				// into one request. Hashtable iteration gives no fixed order, so the publish order
				// across tables is unspecified.
				Hashtable<String, JSONObject> persistReqHash = new Hashtable<String, JSONObject>();
				ValueCollectionList rowList = this.getConfigurationTable("PropertiesPersistedOnTheEdge").getRows();
				for (ValueCollection row : rowList) {
					// A row whose topic conflicts with its table's earlier topic throws before any
					// connection is made, and then nothing is published for any table.
					PersistProperty(row, persistReqHash);
				}
				// Connect only once every row is valid, so that a failed row leaves no connection open.
				MqttClient mqttConn = ConnectMQTT();
				try {
					for (JSONObject persistReq : persistReqHash.values()) {
						PublishMQTT(persistReq, mqttConn);
					}
				} finally {
					// The connection is released even when a publish throws part way through, so
					// requests published before the failure stay sent.
					DisconnectMQTT(mqttConn);
				}
			} catch (MqttException e) {
				// The stack trace is written into the message text as well as passed to the
				// logger, so it appears even where only messages are kept.
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				_logger.error("Not able to Start Persistence - " + sw.toString(), e);
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				_logger.error("Not able to Start Persistence - " + sw.toString(), e);
			}		
			_logger.trace("Exiting Service: StartPersistence");
		}
	}

	// StopPersistence mirrors StartPersistence: when Persist is true it only clears the flag, and
	// the DataChange re-entry with the flag false publishes the stop requests.
	@ThingworxServiceDefinition(name = "StopPersistence", description = "Service for staoping the persistence on the Edge. It will create a system "
			+ "operation to be published to the system MQTT topic.", category = "", isAllowOverride = false, aspects = {"isAsync:false"})
	@ThingworxServiceResult(name = "Result", description = "", baseType = "NOTHING", aspects = {})
	public void StopPersistence() throws Exception {
		if ((boolean)getPropertyValue("Persist").getValue()) {
			this.setPropertyValue("Persist", new BooleanPrimitive(false));
		} else {
			_logger.trace("Entering Service: StopPersistence");
			try {
				Hashtable<String, JSONObject> persistReqHash = new Hashtable<String, JSONObject>();
				ValueCollectionList rowList = this.getConfigurationTable("PropertiesPersistedOnTheEdge").getRows();
				for (ValueCollection row : rowList) {
					// Stop requests need only a topic per table, so no thing or property lookup
					// happens and this loop does not throw for a missing thing.
					UnpersistProperty(row, persistReqHash);
				}
				MqttClient mqttConn = ConnectMQTT();
				try {
					for (JSONObject persistReq : persistReqHash.values()) {
						PublishMQTT(persistReq, mqttConn);
					}
				} finally {
					DisconnectMQTT(mqttConn);
				}
			} catch (MqttException e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				_logger.error("Not able to Stop Persistence - " + sw.toString(), e);
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				_logger.error("Not able to Stop Persistence - " + sw.toString(), e);
			}
			_logger.trace("Exiting Service: StopPersistence");		
		}
	}

	@ThingworxServiceDefinition(name = "UpdatePersistenceStatus", description = "Send the start or stop Persistence operation according to the new Persist "
			+ "property value", category = "", isAllowOverride = false, aspects = {"isAsync:false"})
	@ThingworxServiceResult(name = "Result", description = "", baseType = "NOTHING", aspects = {})
	public void UpdatePersistenceStatus() throws Exception {
		_logger.trace("Entering Service: UpdatePersistenceStatus");
		
		// The flag is read through its string form, which for a BOOLEAN is "true" or "false";
		// anything other than "true" leads to a stop.
		if (this.getPropertyValue("Persist").getStringValue().equals("true")) {
			this.StartPersistence();
		} else {
			this.StopPersistence();
		}
		
		_logger.trace("Exiting Service: UpdatePersistenceStatus");
	}

	// Builds a stop request per table from the first row that names that table. Later rows for the
	// same table are passed over without a topic check, unlike in PersistProperty.
	private void UnpersistProperty(ValueCollection row, Hashtable<String, JSONObject> persistReqHash) {
		//Extract row fields and parameters (for unpersisting)
		String topic = row.getStringValue("Topic");
		String tableName = row.getStringValue("Table");
		
		//Check if the table was already updated on the Hashtable
		JSONObject persistReq = persistReqHash.get(tableName);
		if (persistReq == null) {
			//Create PersistReq object and add to hashtable
			persistReq = new JSONObject();
			persistReq.put("operation", "persistence");
			persistReq.put("topic", topic);
			persistReq.put("persist", false);
			persistReqHash.put(tableName, persistReq);
		}
	}
	
	// Adds one row to the request for its table, creating that request on the table's first row.
	// It throws if the row's topic differs from the topic already recorded for the table, or if no
	// field description comes back for the property.
	private void PersistProperty(ValueCollection row, Hashtable<String, JSONObject> persistReqHash) throws Exception {
		//Extract row fields and parameters
		String database = row.getStringValue("Database");
		String tableName = row.getStringValue("Table");
		String topic = row.getStringValue("Topic");
		String propertyName = row.getStringValue("Property");
		String tag = row.getStringValue("Tag");
		String thingName = row.getStringValue("Thing");
		// Threads and TimeStamp come back as boxed values and are cast here, before the request is
		// built.
		int threads = (int)row.getValue("Threads");
		Boolean timestamp = (Boolean)row.getValue("TimeStamp");
		
		//Check if the table was already updated on the Hashtable
		JSONObject persistReq = persistReqHash.get(tableName);
		// A second row for the same table must publish on the same topic, because one request
		// carries only one topic.
		if (persistReq != null) {
			//Verify if topic in table entry is the same as the Hashtable entry
			String currTopic = persistReq.get("topic").toString();
			if (!(topic.equals(currTopic))) {
				throw new Exception("Not able process property [" + propertyName + "] because this table is already assigned to topic [" + currTopic + 
						"]. Please change the mapping property to match the table to the same topic");
			}
			
			//Update hashtable entry with a new field
			//Obtain Field JSON content
			JSONObject fieldJson = GetFieldJson(thingName, propertyName, tag);
			if (fieldJson != null) {
				//Add new field json object to the existing array
				JSONArray jsonFieldList = (JSONArray)persistReq.get("jsonFieldList");
				jsonFieldList.add(fieldJson);
			} else {
				throw new Exception("Not able to get Field Json for [" + thingName + " - " + propertyName + " - " + tag + "].");
			}
		} else {
			//Add new PersistReq object to the hashtable
			//Set basic information for persistence request
			persistReq = new JSONObject();
			persistReq.put("operation", "persistence");
			persistReq.put("topic", topic);
			persistReq.put("persist", true);
			persistReq.put("threads", threads);
			persistReq.put("database", database);
			persistReq.put("tableName", tableName);
			persistReq.put("timeStamp", timestamp);
			persistReq.put("msgType", "Json");
			// Purge settings are sent only for tables that carry a timestamp, since the
			// partitioning unit is a time unit.
			if (timestamp) {
				String AutoPurgeUnit = row.getStringValue("AutoPurgeUnit");
				int purgeHistoryPeriod = (int)row.getValue("AutoPurgeHistory");
				
				// The default "none" is matched without regard to case; with "hour" and history 3,
				// the request gets purgeHistoryUnit "hour" and purgeHistoryPeriod 3.
				if (!(AutoPurgeUnit.equalsIgnoreCase("None"))) {
					persistReq.put("purgeHistoryUnit", AutoPurgeUnit);
					persistReq.put("purgeHistoryPeriod", purgeHistoryPeriod);
				}
			}

			//Obtain Field JSON content
			JSONObject fieldJson = GetFieldJson(thingName, propertyName, tag);
			if (fieldJson != null) {
				//Add fieldJson object to the JSON array
				JSONArray fielList = new JSONArray();
				fielList.add(fieldJson);
				persistReq.put("jsonFieldList", fielList);
				//Add persistReq JSON to the hashtable
				persistReqHash.put(tableName, persistReq);
			} else {
				throw new Exception("Not able to get Field Json for [" + thingName + " - " + propertyName + " - " + tag + "].");
			}
		}
	}
	
	// Describes one persisted column. It records the MQTT tag and property name and maps the
	// property's ThingWorx base type to a column type name: BLOB and IMAGE become LVB, INTEGER and
	// LONG both become INTEGER, NUMBER becomes REAL, and every other type, such as STRING, becomes
	// VARCHAR.
	private JSONObject GetFieldJson(String thingName, String propertyName, String tag) throws Exception {
		JSONObject fieldObj = new JSONObject();
		// The property's base type is read from the live thing, so the thing named in the row has
		// to exist when persistence starts.
		Thing thingObj = ThingUtilities.findThing(thingName);
		ThingProperty propObj = thingObj.getProperty(propertyName);
		BaseTypes propType = propObj.getPropertyDefinition().getBaseType();
	
		fieldObj.put("tagName", tag);
		fieldObj.put("fieldName", propertyName);
		switch (propType) {
		case BLOB:
		case IMAGE:
			fieldObj.put("fieldType", "LVB");
			break;
		case BOOLEAN:
			fieldObj.put("fieldType", "BOOL");
			break;
		case DATETIME:
			fieldObj.put("fieldType", "TIMESTAMP");
			break;
		case INTEGER:
		case LONG:
			fieldObj.put("fieldType", "INTEGER");
			break;
		case NUMBER:
			fieldObj.put("fieldType", "REAL");
			break;
		default:
			fieldObj.put("fieldType", "VARCHAR");
		}
			
		return fieldObj;
	}
	
	private MqttClient ConnectMQTT() throws MqttException {
		boolean isSSL = (boolean)this.getConfigurationSetting("SystemTopic", "UseSSL");
		String protocol;
		if (isSSL) {
			protocol = "ssl";
		} else {
			protocol = "tcp";
		}
		
		// The client ID is built from the thing's name, so each thing connects under its own ID.
		String clientID = String.format("thingworx_thing_%s", this.getName());
		String brokerHost = String.format("%s://%s:%s", protocol, this.getStringConfigurationSetting("SystemTopic", "ServerName"), 
				this.getStringConfigurationSetting("SystemTopic", "ServerPort"));
		
		// In-flight QoS state is kept only in memory, which is enough for a connection that lives
		// for one service call.
		MemoryPersistence persistence = new MemoryPersistence();
		MqttClient mqttConn = new MqttClient(brokerHost, clientID, persistence);
		
		// A broker login is sent only when a user name is set; otherwise the connection is anonymous.
		MqttConnectOptions connOpts = new MqttConnectOptions();
		String userName = this.getStringConfigurationSetting("SystemTopic", "UserName");
		if (userName != null && !userName.isEmpty()) {
			connOpts.setUserName(userName);
			String userPassword = this.getStringConfigurationSetting("SystemTopic", "UserPassword");
			if (userPassword != null) {
				connOpts.setPassword(userPassword.toCharArray());
			}
		}
		mqttConn.connect(connOpts);
		
		return mqttConn;
	}
	
	// Also runs after a failed publish, when the broker may already have dropped the connection.
	private void DisconnectMQTT(MqttClient mqttConn) throws MqttException {
		if (mqttConn.isConnected()) {
			mqttConn.disconnect();
		}
		mqttConn.close();
	}
	
	// Sends one request as its JSON text with QoS 2, exactly-once delivery. It always goes to the
	// configured system topic; the row's own topic travels inside the payload, where the edge
	// service reads it.
	private void PublishMQTT(JSONObject persistReq, MqttClient mqttConn) throws MqttPersistenceException, MqttException {
		MqttMessage persistReqMsg = new MqttMessage(persistReq.toString().getBytes());
		persistReqMsg.setQos(2);
		
		mqttConn.publish(this.getStringConfigurationSetting("SystemTopic", "SystemTopic"), persistReqMsg);
	}	
}
