/*
 * Picks random source ports whose value modulo 16 carries an app index, with fixed indices for
 * rendezvous and device-to-device traffic.
 */
package com.melviza.common.comms;

import com.melviza.common.DBG;

public class CloudAppChannel {
		private static final int MAX_APP_INDEX = 15;
		private static final int RENDEZVOUS_APP_INDEX = 0;
		private static final int DEVICE2DEVICE_APP_INDEX = 1;

		
		public static int getSrcPortFromChannel(int appIndex) {
			int srcPort;
			srcPort = 10000 + (int)((40000.0 * Math.random()));
			// Rounds down to a multiple of 16 so that adding appIndex (0 to 15) sets the
			// remainder: 23460 becomes 23456, and appIndex 1 gives 23457.
			srcPort -= srcPort % (MAX_APP_INDEX + 1);
			srcPort += appIndex;
			String dbgStr = "Asked to generate srcPort for App: " + appIndex + " Port: " + srcPort + " (" + (srcPort % (MAX_APP_INDEX + 1)) + ")"; 
			DBG.write(dbgStr);
			return srcPort;
		}
		
		public static int getRendezvousChannel() {
			return RENDEZVOUS_APP_INDEX;
		}
		
		public static int getDevice2DeviceChannel() {
			return DEVICE2DEVICE_APP_INDEX;
		}

}
