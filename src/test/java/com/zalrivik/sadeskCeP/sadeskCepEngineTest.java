/*
 * Exercises sadeskCepEngine's static entry points against the files under config/. The licence
 * check must answer a negative value, and an unsupported cepEventDataType must stop startEngine
 * with IllegalArgumentException. CSV lines written to the configured data port must also reach the
 * dispatch_high_readings rule.
 */
package com.zalrivik.sadeskCeP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.UpdateListener;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Tests of the engine start behind the licence check, from the shipped config/.
 */
public class sadeskCepEngineTest
{
	@Test
	public void licenceCheckRefuses()
	{
		assertTrue(sadeskCepEngine.validateLicence() < 0);
	}

	@Test(expected = IllegalArgumentException.class, timeout = 60000)
	public void unknownEventDataTypeStopsTheStart() throws Exception
	{
		Path properties = Paths.get("config/cepengine.properties");
		byte[] shipped = Files.readAllBytes(properties);
		// The line is appended after the shipped content, and Properties.load keeps the last value
		// of a repeated key, so xml is the value read.
		Files.writeString(properties, new String(shipped, "ISO-8859-1") + "\ncepEventDataType=xml\n");
		try {
			sadeskCepEngine.startEngine();
		} finally {
			// The original bytes are restored in finally, so the file is put back whether or not
			// the expected exception is thrown.
			Files.write(properties, shipped);
		}
	}

	@Test
	public void csvEventsOverTheSocketReachTheRules() throws Exception
	{
		// startEngine runs on its own daemon thread, so the test can go on to connect, and the
		// thread does not keep the JVM alive.
		Thread engine = new Thread(new Runnable() {
			public void run() {
				try {
					sadeskCepEngine.startEngine();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		engine.setDaemon(true);
		engine.start();

		CepProperties.configure("config/cepengine.properties");
		int port = Integer.parseInt(CepProperties.getProperty("cepEventDataPort"));
		Socket socket = null;
		// Retries every 100 ms until the port accepts; the failure is rethrown once tries passes
		// 300, after about 30 seconds.
		for (int tries = 0; socket == null; tries++)
		{
			try {
				socket = new Socket("localhost", port);
			} catch (IOException e) {
				if (tries > 300)
					throw e;
				Thread.sleep(100);
			}
		}

		final BlockingQueue<List<Object>> dispatched = new LinkedBlockingQueue<List<Object>>();
		CepEngine.getEPAdministrator().getStatement("dispatch_high_readings").addListener(new UpdateListener() {
			public void update(EventBean[] newData, EventBean[] oldData) {
				dispatched.add(List.of(newData[0].get("sensor"), newData[0].get("value")));
			}
		});
		try (PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
			// Only the 70.25 reading is expected through the rule, and its value text is parsed
			// into a number before sending.
			out.println("stream=SensorReading,sensor=s1,value=20.5");
			out.println("stream=SensorReading,sensor=s2,value=70.25");
		}
		// poll waits up to 10 seconds and gives null on timeout, which fails the comparison.
		assertEquals(List.of("s2", 70.25), dispatched.poll(10, TimeUnit.SECONDS));
	}
}
