/*
 * Stand-in for the EsperIO socket adapter (no registry here serves it).
 * It opens one server socket for each configured socket and reads each
 * connection on its own daemon thread: CSV lines become Map events of the
 * type named by their 'stream' value, serialized objects are sent as they are,
 * into the engine registered under the given engine URI.
 */
package com.espertech.esperio.socket;

import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.client.EventType;
import com.espertech.esper.util.SimpleTypeParser;
import com.espertech.esper.util.SimpleTypeParserFactory;
import com.espertech.esperio.socket.config.ConfigurationSocketAdapter;
import com.espertech.esperio.socket.config.DataType;
import com.espertech.esperio.socket.config.SocketConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EsperIOSocketAdapter
{
	final private static org.apache.log4j.Logger log =
		org.apache.log4j.Logger.getLogger(EsperIOSocketAdapter.class.getName());

	private final ConfigurationSocketAdapter config;
	private final String engineURI;
	private EPServiceProvider engine;
	private final Map<ServerSocket, DataType> servers = new LinkedHashMap<ServerSocket, DataType>();
	private final List<Closeable> open = new ArrayList<Closeable>();

	public EsperIOSocketAdapter(ConfigurationSocketAdapter config, String engineURI)
	{
		this.config = config;
		this.engineURI = engineURI;
	}

	/** Find the engine and bind a server socket to each configured port */
	public void initialize() throws IOException
	{
		engine = EPServiceProviderManager.getProvider(engineURI);
		for (Map.Entry<String, SocketConfig> entry : config.getSockets().entrySet())
		{
			ServerSocket server = new ServerSocket(entry.getValue().getPort());
			servers.put(server, entry.getValue().getDataType());
			open.add(server);
			log.info("Socket '" + entry.getKey() + "' listening on port " + server.getLocalPort());
		}
	}

	/** Start accepting connections on every bound server socket */
	public void start()
	{
		for (Map.Entry<ServerSocket, DataType> entry : servers.entrySet())
		{
			final ServerSocket server = entry.getKey();
			final DataType dataType = entry.getValue();
			daemon(new Runnable() {
				public void run() {
					try {
						while (true)
						{
							final Socket client = server.accept();
							register(client);
							daemon(new Runnable() {
								public void run() {
									read(client, dataType);
								}
							});
						}
					}
					catch (IOException e) {
						log.debug("Server socket closed: " + e.getMessage());
					}
				}
			});
		}
	}

	/** Close the server sockets and every open connection */
	public synchronized void destroy()
	{
		for (Closeable c : new ArrayList<Closeable>(open))
			close(c);
		servers.clear();
	}

	private synchronized void register(Socket client)
	{
		open.add(client);
	}

	private synchronized void close(Closeable c)
	{
		open.remove(c);
		try {
			c.close();
		}
		catch (IOException e) {
			log.debug("Close failed: " + e.getMessage());
		}
	}

	private static void daemon(Runnable task)
	{
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	private void read(Socket client, DataType dataType)
	{
		try {
			if (dataType == DataType.OBJECT)
			{
				ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(client.getInputStream()));
				while (true)
					engine.getEPRuntime().sendEvent(in.readObject());
			}
			else
			{
				BufferedReader in = new BufferedReader(
					new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null)
				{
					try {
						if (!line.trim().isEmpty())
							sendCsv(line);
					}
					catch (RuntimeException e) {
						log.error("** ERROR ** Event not sent for line: " + line + " - " + e);
					}
				}
			}
		}
		catch (Exception e) {
			log.debug("Connection ended: " + e);
		}
		finally {
			close(client);
		}
	}

	/** Send one CSV line of name=value pairs as a Map event of its 'stream' type */
	private void sendCsv(String line)
	{
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : line.split(","))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
		String stream = values.remove("stream");
		EventType type = stream == null ? null :
			engine.getEPAdministrator().getConfiguration().getEventType(stream);
		if (type == null)
		{
			log.error("** ERROR ** Unknown event stream in line: " + line);
			return;
		}
		Map<String, Object> event = new HashMap<String, Object>();
		for (Map.Entry<String, String> value : values.entrySet())
		{
			Class<?> propType = type.getPropertyType(value.getKey());
			SimpleTypeParser parser = propType == null ? null : SimpleTypeParserFactory.getParser(propType);
			event.put(value.getKey(), parser == null ? value.getValue() : parser.parse(value.getValue()));
		}
		engine.getEPRuntime().sendEvent(event, stream);
	}
}
