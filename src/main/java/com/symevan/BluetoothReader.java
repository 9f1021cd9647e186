/*
 * Reads a Bluetooth input stream on its own thread and cuts it into packets: a packet opens at a
 * byte of value 37, its next byte (or two, when the first is 0xff) gives the length, and the
 * finished payload goes to the handler's onParseData as space-separated two-digit hex. start()
 * launches the thread and stop() ends it by closing the stream.
 */
package com.symevan;

import com.symevan.bluetooth.BluetoothHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class BluetoothReader implements Runnable {

	private BluetoothHandler handler;
	private InputStream input;
	private boolean running = false;
	private StringBuffer buffer = new StringBuffer();
	/**
	 * Holds two entries per received byte, its hex text and a space, so entry 2 is the first
	 * length byte and entry 4 the second.
	 */
	private List tokens = Collections.synchronizedList(new LinkedList());
	
	public BluetoothReader(BluetoothHandler handler, InputStream input) {
		this.handler = handler;
		this.input = input;
	}
	
	public final void start() {
		running = true;
		new Thread(this).start();
	}
	
	public final void stop() {
		running = false;
		try {
			input.close();
		} catch (IOException e) {
		}
		
		input = null;
		tokens.clear();
		tokens = null;
	}
	
	@Override
	public final void run() {
		// stop() drops the fields while this thread may still be on a packet, so it keeps its own
		// references; the closed stream then ends the loop.
		InputStream input = this.input;
		List tokens = this.tokens;
		int bytes = -1;
		byte[] buff = new byte[8];
		int length = -1;
		while (running) {
			try {
				while ((bytes = input.read(buff)) > 0) {
					for (int i = 0; i < bytes; i++) {
						if( buff[i] == 37 && tokens.isEmpty() ) {
							tokens.add(Integer.toHexString(buff[i]));
							tokens.add(" ");
							continue;
						}
						
						if( tokens.isEmpty() ) continue;
						  
						// Bytes before a start byte are dropped. Java bytes are signed, so 0x9a
						// gives "ffffff9a" and only the last two digits are kept.
						String s = Integer.toHexString(buff[i]);
						if( s.length() == 1 ) {
							tokens.add("0"+s);
						} else
						if( s.length() == 2 ) {
							tokens.add(s);
						} else {
							tokens.add(s.substring(s.length()-2,s.length()));
						}
						tokens.add(" ");
						
						// When the first length byte is 0xff the length waits for the second byte;
						// 0xff then 0x10 gives 255 + 16 = 271.
						if( length <= 0 && tokens.size() >= 4 && (tokens.size() >= 6 || !"ff".equals(tokens.get(2))) ) {
							length = Integer.parseInt((String) tokens.get(2), 16);
							if( length == 0xff ) {
								int len = Integer.parseInt((String) tokens.get(4), 16);
								length = (length + len);
							}
						}
						
						// The length counts every byte after the start byte, its own included.
						// Length 3 completes on 25, 03, a, b, when there are 8 entries and (8 - 2)
						// / 2 = 3.
						if( length > 0 && length < 0xff && length == ((tokens.size()-2)/2) ) {
							buffer.setLength(0);
							for (int j = 4; j < tokens.size(); j++) {
								buffer.append((String) tokens.get(j));
							}

							try {
								handler.onParseData(buffer.toString().trim());
							} catch (Exception e) {}
							length = -1;
							tokens.clear();
						} else
						if( length >= 0xff && length == ((tokens.size()-4)/2) ) {
							buffer.setLength(0);
							// An extended packet counts from the second length byte, so its
							// payload begins at entry 6.
							for (int j = 6; j < tokens.size(); j++) {
								buffer.append((String) tokens.get(j));
							}

							try {
								handler.onParseData(buffer.toString().trim());
							} catch (Exception e) {}
							length = -1;
							tokens.clear();
						}
					}
				}
				// read gives -1 once the remote side has closed the stream.
				if( bytes < 0 ) running = false;
			} catch (IOException e) {
				System.out.println("Read data fail! " + e.getMessage());
				running = false;
			}
			try {
				Thread.sleep(20);
			} catch (Exception e) {}
		}
	}
}
