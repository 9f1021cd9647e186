package com.symevan.bluetooth;

/**
 * Receives each complete packet that BluetoothReader reads, as a hex string.
 */
public interface BluetoothHandler {
	/**
	 * This is called once per complete packet with its bytes as hex.
	 */
	void onParseData(String data);
}
