package com.zalmevia.network;

// Basic reachability states.
public  enum DMONetworkStatus
{
	/**
	 * Also returned when a network is connected but the reachability probe fails.
	 */
	NotReachable,
	ViaCarrier,
	ViaWifi
}
