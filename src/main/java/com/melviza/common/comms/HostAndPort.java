package com.melviza.common.comms;

public class HostAndPort {
	public final String ip;
	public final int port;

	public HostAndPort(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}
}
