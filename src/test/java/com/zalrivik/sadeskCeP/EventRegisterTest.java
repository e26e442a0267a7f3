/*
 * Writes a small event register to a temporary file, passes it to EventRegister.registerEvents
 * with a fresh Configuration, and checks the Map event type that the call adds.
 */
package com.zalrivik.sadeskCeP;

import static org.junit.Assert.assertEquals;

import com.espertech.esper.client.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

/**
 * Tests of EventRegister: a register file gives Map event types.
 */
public class EventRegisterTest
{
	@Test
	public void registersPropertiesAndSkipsUnknownTypes() throws Exception
	{
		File register = File.createTempFile("events", ".xml");
		register.deleteOnExit();
		// Each property pairs with the type element after it; no.such.Type names no class, and int
		// is a primitive name.
		Files.writeString(register.toPath(), "<events><event name=\"Reading\">"
			+ "<property>sensor</property><type>java.lang.String</type>"
			+ "<property>odd</property><type>no.such.Type</type>"
			+ "<property>level</property><type>java.lang.Integer</type>"
			+ "<property>count</property><type>int</type>"
			+ "</event></events>");

		Configuration config = EventRegister.registerEvents(register.getPath(), new Configuration());
		Map<String,Object> reading = config.getEventTypesNestableMapEvents().get("Reading");
		// The odd property is left out without failing the call, and int gives the primitive
		// int.class rather than Integer.
		assertEquals(Map.of("sensor", String.class, "level", Integer.class, "count", int.class), reading);
	}
}
