/*
 * Stand-in for the EsperIO socket adapter (no registry here serves it):
 * the sockets that the adapter opens, by name.
 */
package com.espertech.esperio.socket.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigurationSocketAdapter
{
	private final Map<String, SocketConfig> sockets = new LinkedHashMap<String, SocketConfig>();

	public Map<String, SocketConfig> getSockets()
	{
		return sockets;
	}
}
