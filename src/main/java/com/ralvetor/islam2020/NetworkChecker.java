/*
 * Walks every network interface and reports online as soon as one is up and not loopback. It
 * reports offline when there is no such interface or when either caught exception occurs.
 */
package com.ralvetor.islam2020;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network: an interface that is up and is not the loopback one.
 */
final class NetworkChecker {

	private NetworkChecker() {
	}

	static boolean isOnline() {
		try {
			for (final NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (network.isUp() && !network.isLoopback()) return true;
			}
		} catch (SocketException | NullPointerException e) {
			e.printStackTrace();
		}
		return false;
	}
}
