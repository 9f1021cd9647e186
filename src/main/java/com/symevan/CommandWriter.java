package com.symevan;

import java.io.OutputStream;

public final class CommandWriter {
	
	public OutputStream output;
	
	public CommandWriter(OutputStream outputStream) {	
		output = outputStream;
	}
	
	/**
	 * Splits the hex string into two-character pairs and writes one byte per pair; a parse error
	 * stops the write after earlier bytes have gone out. Returns false when the command was not
	 * written whole.
	 */
	public final boolean writeHex(String hex) {
		try {
			if( hex != null ) {
				// Use regex to split the string into pairs of chars
				String[] fds = hex.replaceAll("..", "$0 ").split(" ");
				for (int i = 0; i < fds.length; i++) {
					int x = Integer.parseInt(fds[i], 16);
					output.write(x);
				}
			}
			output.flush();
			return true;
		} catch (Exception e) {
			System.out.println("Write data fail! " + e.getMessage());
			return false;
		}
	}
}
