/*
 * Starts an embedded Moquette broker that refuses anonymous logins, subscribes to the system topic
 * with a client of its own, and checks the JSON requests that a CtreeEdgeMQTTThingTemplate thing
 * publishes there when its services run. Each test builds its thing through
 * EdgeThingExample.CreateThing from space-separated rows, calls Run, and inspects the result with
 * ByTable and FieldTypes. The static port, received queue and subscriber are shared by every test,
 * so StartBroker must have run first.
 */
package zalneTia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalneTia.example.EdgeThingExample;

/** Runs the template's services against an embedded broker that requires a login, and reads what arrives on the system topic. */
class CtreeEdgeMQTTThingTemplateTest {
	/**
	 * The subscriber listens here, and Thing writes the same name into the thing's SystemTopic
	 * table, so whatever the thing publishes ends up in received.
	 */
	private static final String SYSTEM_TOPIC = "ctree/system/edge";
	/**
	 * Filled by the subscription callback on the MQTT client's thread and drained by Run on the
	 * test thread; a blocking queue lets Run wait for messages.
	 */
	private static final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private static Server broker;
	private static MqttClient subscriber;
	private static int port;
	/**
	 * Base type names of Machine1's properties. CreateThing turns each one into a property through
	 * BaseTypes.valueOf, and the third test checks the SQL type that each one maps to.
	 */
	private static final Map<String, String> PROPERTY_TYPES = Map.of("Photo", "IMAGE", "Raw", "BLOB", "Running", "BOOLEAN", "Since", "DATETIME",
			"Count", "INTEGER", "Total", "LONG", "Temperature", "NUMBER", "Status", "STRING");

	@BeforeAll
	static void StartBroker(@TempDir Path dir) throws Exception {
		// Binding port 0 makes the system pick a free port, which is released here so the broker
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The password file line is user:hex of the password's SHA-256. BigInteger(1, …) reads the
		// digest as positive, and %064x pads it to 64 digits, so a digest that starts with zero
		// bytes still gives full-length hex.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest("secret".getBytes(StandardCharsets.UTF_8));
		Path passwords = Files.writeString(dir.resolve("passwords"), "edge:" + String.format("%064x", new BigInteger(1, hash)));
		Properties settings = new Properties();
		settings.setProperty("host", "127.0.0.1");
		settings.setProperty("port", String.valueOf(port));
		// Logins are required, so the thing can reach the broker only as edge with the password
		// secret, and the wrong-password case publishes nothing.
		settings.setProperty("allow_anonymous", "false");
		settings.setProperty("password_file", passwords.toString());
		settings.setProperty("persistence_enabled", "false");
		settings.setProperty("data_path", dir.toString());
		broker = new Server();
		broker.startServer(new MemoryConfig(settings));
		subscriber = new MqttClient("tcp://127.0.0.1:" + port, "test-subscriber", new MemoryPersistence());
		MqttConnectOptions login = new MqttConnectOptions();
		login.setUserName("edge");
		login.setPassword("secret".toCharArray());
		subscriber.connect(login);
		// The QoS 2 subscription decodes each payload as UTF-8 text and queues it, including the
		// end marker that Run sends.
		subscriber.subscribe(SYSTEM_TOPIC, 2, (topic, message) -> received.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
	}

	@AfterAll
	static void StopBroker() throws Exception {
		subscriber.disconnect();
		broker.stopServer();
	}

	@Test
	void StartPublishesOneRequestPerTableAndSetsPersist() throws Exception {
		CtreeEdgeMQTTThingTemplate thing = Thing("secret", "Machine1 Temperature plant/m1 machine true none",
				"Machine1 Running plant/m1 machine true none", "Machine1 Count plant/counter counter true none");
		Map<Object, JSONObject> requests = ByTable(Run(thing, "StartPersistence"));
		assertEquals(Set.of("machine", "counter"), requests.keySet());
		JSONObject machine = requests.get("machine");
		assertEquals(Map.of("Temperature", "REAL", "Running", "BOOL"), FieldTypes(machine));
		machine.remove("jsonFieldList");
		// This table's AutoPurgeUnit is none, and exact equality shows that no purgeHistory keys
		// are sent even though timeStamp is true.
		assertEquals(Json("{'operation':'persistence','topic':'plant/m1','persist':true,'threads':1,'database':'ctreeSQL','tableName':'machine',"
				+ "'timeStamp':true,'msgType':'Json'}"), machine);
		assertTrue((boolean)thing.getPropertyValue("Persist").getValue());
	}

	@Test
	void StopPublishesAStopRequestPerTableAndClearsPersist() throws Exception {
		CtreeEdgeMQTTThingTemplate thing = Thing("secret", "Machine1 Temperature plant/m1 machine true none", "Machine1 Count plant/counter counter true none");
		// Persistence has to be started before the stop is checked. The stop requests carry only
		// the operation, the topic and persist false, one per topic, and are compared as a set so
		// their order does not matter.
		assertEquals(2, Run(thing, "StartPersistence").size());
		assertEquals(Set.of(Json("{'operation':'persistence','topic':'plant/m1','persist':false}"),
				Json("{'operation':'persistence','topic':'plant/counter','persist':false}")), Set.copyOf(Run(thing, "StopPersistence")));
		assertFalse((boolean)thing.getPropertyValue("Persist").getValue());
	}

	@Test
	void FieldTypesFollowBaseTypesAndPurgeNeedsTimeStampAndAUnit() throws Exception {
		// Neither purge case gets purge keys: unit NONE with TimeStamp true, and unit day with
		// TimeStamp false. Every property then joins table types with TimeStamp true and unit day.
		List<String> rows = new ArrayList<String>(List.of("Machine1 Status t/none none true NONE", "Machine1 Status t/untimed untimed false day"));
		for (String property : PROPERTY_TYPES.keySet()) {
			rows.add("Machine1 " + property + " t/types types true day");
		}
		Map<Object, JSONObject> requests = ByTable(Run(Thing("secret", rows.toArray(new String[0])), "StartPersistence"));
		assertEquals(Map.of("Photo", "LVB", "Raw", "LVB", "Running", "BOOL", "Since", "TIMESTAMP", "Count", "INTEGER",
				"Total", "INTEGER", "Temperature", "REAL", "Status", "VARCHAR"), FieldTypes(requests.get("types")));
		assertEquals("day", requests.get("types").get("purgeHistoryUnit"));
		// The value is 7L because json-simple parses integers as Long; it comes from
		// AutoPurgeHistory 7 in Thing.
		assertEquals(7L, requests.get("types").get("purgeHistoryPeriod"));
		assertFalse(requests.get("none").containsKey("purgeHistoryUnit"));
		assertFalse(requests.get("untimed").containsKey("purgeHistoryUnit"));
	}

	@Test
	void TopicsOfATableCompareAsTextAndAFailedRowOrLoginPublishesNothing() throws Exception {
		// Two rows that share the topic plant/+/temp yield one request for table temp that holds
		// both fields.
		JSONObject wildcard = ByTable(Run(Thing("secret", "Machine1 Temperature plant/+/temp temp false none",
				"Machine1 Count plant/+/temp temp false none"), "StartPersistence")).get("temp");
		assertEquals(Map.of("Temperature", "REAL", "Count", "INTEGER"), FieldTypes(wildcard));
		// plant/a.b and plant/aXb differ as text, so table machine has two topics, and nothing at
		// all is published, not even for the valid counter row.
		assertEquals(List.of(), Run(Thing("secret", "Machine1 Count other counter false none", "Machine1 Temperature plant/a.b machine false none",
				"Machine1 Running plant/aXb machine false none"), "StartPersistence"), "another topic for the same table");
		assertEquals(List.of(), Run(Thing("secret", "Machine1 Count other counter false none",
				"NoSuchThing Temperature plant/m1 machine false none"), "StartPersistence"), "unknown thing");
		assertEquals(List.of(), Run(Thing("wrong", "Machine1 Count other counter false none"), "StartPersistence"), "wrong password");
	}

	// A thing set up as the example does, whose broker login is edge with the given password. Each row
	// gives Thing, Property, Topic, Table, TimeStamp and AutoPurgeUnit, apart by spaces.
	private static CtreeEdgeMQTTThingTemplate Thing(String password, String... rows) {
		List<String> rowsJson = new ArrayList<String>();
		for (String row : rows) {
			// split gives six values. %2$s repeats Property as Tag without advancing the ordinary
			// index, so the plain %s take Thing, Property, Topic, Table, TimeStamp and
			// AutoPurgeUnit in order. TimeStamp is unquoted, so true or false becomes a JSON
			// boolean.
			rowsJson.add(String.format("{'Thing':'%s','Property':'%s','Topic':'%s','Tag':'%2$s','Threads':1,'Database':'ctreeSQL','Table':'%s',"
					+ "'TimeStamp':%s,'AutoPurgeUnit':'%s','AutoPurgeHistory':7}", (Object[])row.split(" ")));
		}
		// JSONObject's text is already double-quoted, so Json's quote swap leaves it intact.
		// SystemTopic is given as an object and PropertiesPersistedOnTheEdge as an array, the
		// shapes that CreateThing reads for a single-row and a multi-row table.
		String config = "{'name':'EdgeThing','things':{'Machine1':" + new JSONObject(PROPERTY_TYPES) + "},'SystemTopic':{'ServerName':'127.0.0.1',"
				+ "'ServerPort':" + port + ",'UserName':'edge','UserPassword':'" + password + "','UseSSL':false,'SystemTopic':'" + SYSTEM_TOPIC
				+ "'},'PropertiesPersistedOnTheEdge':[" + String.join(",", rowsJson) + "]}";
		return EdgeThingExample.CreateThing(Json(config));
	}

	private static JSONObject Json(String singleQuoted) {
		// Every single quote becomes a double quote, so values written this way cannot contain an
		// apostrophe.
		return (JSONObject)JSONValue.parse(singleQuoted.replace('\'', '"'));
	}

	// Invokes the service, then waits for a marker sent after it, so that all it published has arrived.
	private static List<JSONObject> Run(CtreeEdgeMQTTThingTemplate thing, String service) throws Exception {
		thing.processServiceRequest(service);
		// The marker comes from the subscriber after the service returns. The loop relies on the
		// service's messages being queued before the marker.
		subscriber.publish(SYSTEM_TOPIC, "end".getBytes(StandardCharsets.UTF_8), 2, false);
		List<JSONObject> requests = new ArrayList<JSONObject>();
		// After 10 seconds without a message, poll gives null and equals throws, so the test fails
		// instead of waiting forever.
		for (String message = received.poll(10, TimeUnit.SECONDS); !message.equals("end"); message = received.poll(10, TimeUnit.SECONDS)) {
			requests.add((JSONObject)JSONValue.parse(message));
		}
		return requests;
	}

	private static Map<Object, JSONObject> ByTable(List<JSONObject> requests) {
		Map<Object, JSONObject> byTable = new HashMap<Object, JSONObject>();
		for (JSONObject request : requests) {
			// put returns the previous request for that tableName, so a second request for the
			// same table fails the assertion.
			assertEquals(null, byTable.put(request.get("tableName"), request), "one request per table");
		}
		return byTable;
	}

	private static Map<Object, Object> FieldTypes(JSONObject request) {
		Map<Object, Object> types = new HashMap<Object, Object>();
		// Maps fieldName to fieldType from jsonFieldList; a repeated fieldName keeps its last
		// type.
		for (Object field : (JSONArray)request.get("jsonFieldList")) {
			types.put(((JSONObject)field).get("fieldName"), ((JSONObject)field).get("fieldType"));
		}
		return types;
	}
}
