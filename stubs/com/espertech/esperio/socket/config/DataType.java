/*
 * Stand-in for the EsperIO socket adapter (no registry here serves it):
 * the encodings of the events read from a socket.
 */
package com.espertech.esperio.socket.config;

public enum DataType
{
	CSV,
	OBJECT
}
