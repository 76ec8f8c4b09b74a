/*
 * Answers whether some interface other than loopback is up, using only local interface state and
 * not testing whether any host can be reached.
 */
package com.evnetro.Doja.cat;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtil {
	/**
	 * True when a network interface other than loopback is up.
	 */
	static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when no interface is found, hence the check.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && networkInterface.isLoopback() == false) { return true; }
			}
		} catch (SocketException e) { /* no interface could be read */ }
		return false;
	}
}
