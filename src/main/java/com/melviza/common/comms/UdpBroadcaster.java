/*
 * Sends string datagrams over one UDP socket registered with SocketManager. It sends either to a
 * given host or, when only a port is given, to both the Wi-Fi subnet broadcast address and the
 * DHCP gateway. Both addresses are rebuilt from the current DhcpInfo on every send, so they follow
 * network changes. Incoming datagrams are ignored.
 */
package com.melviza.common.comms;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.melviza.common.DBG;

import java.net.SocketAddress;

public class UdpBroadcaster
{
	Context context;
	UdpSocket udpSocket;

	private static void DBG(String string) {
		DBG.write("COMMS", string);
	}

	private DhcpInfo getDhcpInfo() {
        StringBuffer ipAddr = new StringBuffer();
        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo info = wifi != null ? wifi.getDhcpInfo() : null;
        if (wifi == null)
            DBG("No WifiManager");
        else if (info == null)
            DBG("No DHCP information");
        return info;
	}

	private String getRouterAddress(){
        StringBuffer routerIp = new StringBuffer();
        DhcpInfo info = getDhcpInfo();
        if (info != null) {
            int b = info.gateway;
            // DhcpInfo keeps the first octet in the low byte, so shifting by 0, 8, 16 and 24 gives
            // the dotted quad in order. With no DHCP info the result is an empty string.
            for(int k=0; k<4; k++){
                if(k != 0){
                    routerIp.append('.');
                }
                routerIp.append("" + ((b>>k * 8) & 0xFF));
            }
        }
        return routerIp.toString();
	}

	private String getBroadcastAddress(){
        StringBuffer broadcastIp = new StringBuffer();
        DhcpInfo info = getDhcpInfo();
        if (info != null) {
            int broadcast = info.ipAddress & info.netmask | ~info.netmask;
            for(int k=0; k<4; k++){
                if(k != 0){
                    broadcastIp.append('.');
                }
                broadcastIp.append("" + ((broadcast>>k * 8) & 0xFF));
            }
        }
		DBG("Broadcast address: '"+broadcastIp.toString()+"'");
        return broadcastIp.toString();
	}

	public void send(String host, int port, String data) {
		udpSocket.write(host, port, data);
	}

	public void send(int port, String data) {
		String broadcastAddress = getBroadcastAddress();
		// An empty address means there was no Wi-Fi or DHCP data, so that target is skipped.
		// Otherwise the same data goes out twice, to the broadcast address first.
		if (broadcastAddress.length() > 0)
			send(broadcastAddress, port, data);
		String routerAddress = getRouterAddress();
		if (routerAddress.length() > 0)
			send(routerAddress, port, data);
	}

	public UdpBroadcaster(Context context, SocketManager socketManager) {
		this.context = context;
		udpSocket = socketManager.addUdpSocket(new UdpDataHandler() {
			public void incomingDatagram(SocketAddress host, byte[] data) {
				/*
				 * Currently we do not support receiving UDP broadcasts,
				 * but if we ever want to, this is where it should happen.
				 */
			}
		}, 0, true);
	}

}
