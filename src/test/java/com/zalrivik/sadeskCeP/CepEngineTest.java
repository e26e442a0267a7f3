/*
 * Runs CepEngine against the schema in config/eventSchema.xml and the rules listed in
 * config/modules.xml. It checks that the dispatch_high_readings statement passes only the high
 * SensorReading, that destroy and sendEvent report false once the engine is gone, and that
 * loadRules reports false when its registry names a module file that does not exist.
 */
package com.zalrivik.sadeskCeP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.UpdateListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Tests of CepEngine on the shipped event schema and rules.
 */
public class CepEngineTest
{
	/**
	 * Builds a Map event carrying the sensor and value properties of the SensorReading type; the
	 * double is boxed to a Double.
	 */
	private static Map<String,Object> reading(String sensor, double value)
	{
		Map<String,Object> event = new HashMap<String,Object>();
		event.put("sensor", sensor);
		event.put("value", value);
		return event;
	}

	@Test
	public void dispatchRuleGetsMatchingEventsUntilDestroyed() throws Exception
	{
		CepEngine engine = new CepEngine("cepEngineTest", "config/eventSchema.xml");
		// another engine's end leaves this one working
		assertTrue(new CepEngine("cepEngineOtherTest", "config/eventSchema.xml").destroy());
		assertTrue(engine.loadRules("config/modules.xml"));
		final List<Object> dispatched = new ArrayList<Object>();
		// The listener keeps only the sensor of the first new event in each update, so the list
		// gets one entry per delivery.
		engine.getProvider().getEPAdministrator().getStatement("dispatch_high_readings").addListener(new UpdateListener() {
			public void update(EventBean[] newData, EventBean[] oldData) {
				dispatched.add(newData[0].get("sensor"));
			}
		});
		assertTrue(engine.sendEvent(reading("low", 20.5), "SensorReading"));
		assertTrue(engine.sendEvent(reading("high", 70.0), "SensorReading"));
		// The 20.5 reading is not dispatched and the 70.0 one is, so the list holds just "high".
		assertEquals(List.of("high"), dispatched);

		assertTrue(engine.destroy());
		// A second destroy answers false, and sending after destroy answers false rather than
		// throwing.
		assertFalse(engine.destroy());
		assertFalse(engine.sendEvent(reading("late", 99.0), "SensorReading"));
	}

	@Test
	public void loadRulesFailsOnMissingModuleFile() throws Exception
	{
		File registry = File.createTempFile("modules", ".xml");
		registry.deleteOnExit();
		Files.writeString(registry.toPath(), "<config><module>no/such/module.epl</module></config>");
		CepEngine engine = new CepEngine("cepEngineMissingModuleTest", "config/eventSchema.xml");
		// The registry parses but names a module path that does not exist, so loadRules answers
		// false instead of throwing.
		assertFalse(engine.loadRules(registry.getPath()));
		engine.destroy();
	}
}
