/*
 * Turns audio samples into bytes and responses. addSamples queues sample arrays, and a worker
 * thread started by start() takes them one at a time. Under this object's lock it measures runs of
 * positive and non-positive samples into pulseWidths, classifies them as short or wide by the
 * sample rate, builds bits and bytes, and feeds each byte to handleFrame. handleFrame gathers a
 * frame behind a start byte, reads its length and unmasks the payload; once the frame is whole,
 * processResponse updates the handler's flags and dispatches the hex response. Pulses that do not
 * yet make a frame are kept across buffers through pendingCount and resumeIndex.
 */
package com.symevan;

import android.os.Environment;
import android.os.Process;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class DataParser implements Runnable {

	SwipeHandler handler = null;
	private int sampleRate = 0;
	private volatile boolean running = false;
	private volatile boolean threadDone = false; 
	/**
	 * Set when a frame passes the length check; only start() clears it.
	 */
	private boolean parseComplete = false;
	private short	highThreshold = 600;
	private short	lowThreshold = -600;
	private int decodeMode;
	/**
	 * Holds sample arrays waiting for the worker, and is also the monitor that addSamples
	 * notifies.
	 */
	private List queue = Collections.synchronizedList(new LinkedList());
	/**
	 * True after four gap-width pulses in a row, until a pulse outside every accepted width or a
	 * reset.
	 */
	private boolean inSync = false;
	/**
	 * Holds the last two samples of the previous buffer, read at the next call to tell the
	 * polarity of the run that was still open.
	 */
	private short lastSample = 0;
	private short prevSample = 0;
	/**
	 * The index where decoding resumes. pendingCount is how many pulse entries were kept, the last
	 * possibly an unfinished run.
	 */
	private int resumeIndex = 0;
	private int pendingCount = 0;
	/**
	 * The payload length read from the length byte or bytes; 0 means not yet known.
	 */
	private int expectedLength = 0;
	/**
	 * Run lengths in samples with alternating polarity; one buffer stores at most 51199 of them.
	 */
	private int[] pulseWidths = new int[51200];
	private StringBuffer bitBuffer = new StringBuffer();
	/**
	 * Holds the bytes of the frame being built as 8-character bit strings, the start byte first.
	 */
	private List frame = Collections.synchronizedList(new LinkedList());
	private BufferedWriter logWriter;
	/**
	 * An entry plus lrc is the mask for each payload byte, chosen by the byte's position.
	 */
	private static final int[] xorKeys = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	
	
	public DataParser(SwipeHandler handler, int mode, int sampleRate, short threshold, String format) {
		this.handler = handler;
		// Always decode with the sample-rate based decoder
		this.decodeMode = 2;
		
		this.sampleRate = sampleRate;
		// Samples at or beyond either threshold count toward the start signal.
		this.highThreshold = threshold;
		this.lowThreshold = (short)(-threshold);
		// In debug mode every sample is written to a log file on external storage; FileWriter
		// without append replaces the file's content each time a parser is built.
		if( this.handler.isDebug() ) {
			if( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
				Log.d("DataParser", "SD card is not avaiable/writeable right now.");
			} else {
				try {
					String path = Environment.getExternalStorageDirectory() + "/symeVan";
					File dir = new File(path);
					if( !dir.exists() ) {
						Log.d("DataParser", "Create the path:" + path);
						dir.mkdir();
					}
					File f = new File(path + "/symeVan-2.log");
					if( !f.exists() ) {
						Log.d("DataParser", "Create the file:" +  "/symeVan-2.log");
						f.createNewFile();
					}
					logWriter = new BufferedWriter(new FileWriter(f));
				} catch (Exception e) {
					Log.e("DataParser", "Error on createWriter.");
				}
			}
		}
	}
	
	/**
	 * Drops sync and any carried-over pulses so the next buffer is scanned from scratch;
	 * expectedLength stays and is set again by the next start byte.
	 */
	private void reset() {
		inSync = false;
		resumeIndex = 0;
		pendingCount = 0;
		frame.clear();
	}
	
	/**
	 * Samples are dropped unless the worker runs; the array itself is queued, and notifyAll wakes
	 * the worker from its wait.
	 */
	public final void addSamples(short[] samples)
	{
		if(running) {
			synchronized (queue) {
				queue.add(samples);
				queue.notifyAll();
			}
		}
	}
	
	public final void start() {
		if (!running) {
			running = true;
			parseComplete = false;
			// Cleared here, not only by the new thread, so a stop() that comes before the thread
			// runs waits for it instead of seeing the last run's true.
			threadDone = false;
			reset();
			queue.clear();
			new Thread(this).start(); 
		}
	}
	
	/**
	 * Spins until the worker leaves its loop, at the latest after one 10 ms wait or after the
	 * buffer in progress, so the reset that follows does not race the worker.
	 */
	public final void stop() {
		if (running) {
			running = false;
			while (!threadDone) {};
			reset();
			queue.clear();
		}
	}
	
	/**
	 * After release the parser cannot be started again, because the queue and buffers are null.
	 * It holds no lock while stop() waits, since the worker needs this object's lock to finish
	 * the buffer it took.
	 */
	public final void release()
	{
		stop();
		queue = null;
		pulseWidths = null;
		bitBuffer = null;
		frame = null;
		try {
			if( logWriter != null ) {
				logWriter.flush();
				logWriter.close();
			}
		} catch (Exception e) {}
		logWriter = null;
	}
	
	public final boolean isComplete() {
		return parseComplete;
	}
	
	@Override
	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		threadDone = false;
		while(running) {
			short[] samples = null;
			synchronized (queue) {
				// The timed wait lets the loop see running go false even when no samples arrive.
				while(running && queue.isEmpty())
					try {
						queue.wait(10);
					} catch (InterruptedException e) {}
				if(!queue.isEmpty()) {
					samples = (short[]) queue.remove(0);
				}
			}
			if( samples != null ) {
				try {
					processSamples(samples);
				} catch (Exception e) {
					// Any exception in decoding, for instance from parsing a bit string, drops the
					// carried-over state, so the next buffer starts clean.
					reset();
				}
			}
		}
		// stop() spins on this flag.
		threadDone = true;		
	}
	/**
	 * Converts one buffer into pulse widths appended after any carried-over pulses, then runs the
	 * decoder over all of them.
	 */
	private synchronized void processSamples(short[] samples) {
		int pls = 0;
		int np = 0;
		int nl = 0;
		int pp = 0;
		// A run left open at the end of the last buffer is resumed: its width is reloaded into np
		// or nl by the polarity of the last sample, and that entry is overwritten when the run
		// ends.
		if( pendingCount > 0 ) {
			pp = pendingCount - 1;
			if( lastSample > 0 || (lastSample == 0 && prevSample < 0) ) {
				np = pulseWidths[pp];
				nl = 0;
				pls = 1;
			} else {
				nl = pulseWidths[pp];
				np = 0;
				pls = 0;
			}
		} else {
			pp = 0;
			reset();
		}
		
		// Once synced, the start signal need not be found again in this buffer.
		boolean inHeader = inSync;
		int preamble = 0;
		int length = samples.length;
		
		prevSample = 0;
		lastSample = 0;
		for (int i = 0; i < length && pp < (pulseWidths.length - 1); i++) {
			if( logWriter != null ) {
				try {
					logWriter.write(samples[i] + " ");
				} catch (IOException e) {}
			}
			
			// Skipping silence area at beginning
			if( !inHeader && (samples[i] >= highThreshold || samples[i] <= lowThreshold) ) {
				preamble++;
			} else {
				preamble = 0;
			}
			
			// Searching for start signal
			if( preamble == 4 ) {
				// Four samples in a row beyond a threshold mark the start, and i steps back three
				// so the first of them opens the first run.
				i = i - preamble + 1;
				inHeader = true;
				preamble = 0;
			}
			
			if( inHeader ) {
				// A zero right after a negative sample still counts as the high side; each change
				// of side stores the width of the run just ended.
				if( (samples[i] > 0) || samples[i] == 0 && lastSample < 0) {
					if( pls == 0 && nl > 0 ) {
						pulseWidths[pp] = nl;
						nl = 0;
						pp++;
					}
					np++;
					pls = 1;
				} else {
					if( pls == 1 && np > 0 ) {
						pulseWidths[pp] = np;
						np = 0;
						pp++;
					}
					nl++;
					pls = 0;
				}
			}
			
			prevSample = lastSample;
			lastSample = samples[i]; 
		}
		
		// The run still open at the end is stored too, so entry pp - 1 is the unfinished one that
		// a later call resumes.
		if( inHeader && pls == 0 && nl > 0 ) {
			pulseWidths[pp] = nl;
			pp++;
		} else if( inHeader && pls == 1 && np > 0 ){
			pulseWidths[pp] = np;
			pp++;
		}
		
		// With no pulses the state is dropped. decodeMode is 2 from the constructor, so the
		// rate-based decoder runs.
		if( pp > 0 ) {
			if ( decodeMode == 1 ) {
				decodeFrames(pp);
			} else if ( decodeMode == 2 ) {
				decodeFramesWithRate(pp);
			}
		} else {
			reset();
		}

		if( logWriter != null ) {
			try {
				logWriter.flush();
			} catch (IOException e) {}
		}
	}
		
	private synchronized void decodeFrames(int pp) {
		int preamble = 0;
		int pidx = resumeIndex;
		for (; pidx < pp; pidx++) {
			int b;
			header: {
				if( pendingCount == 0 || (pendingCount > 0 && frame.isEmpty()) ) {
					// Searching for gap
					if( !inSync && pulseWidths[pidx] >= 0 && pulseWidths[pidx] <= 4 ) {
						preamble++;
					} else {
						preamble = 0;
					}
					// Gap found, step back into it
					if( preamble == 4 ) {
						pidx = pidx - preamble + 1;
						inSync = true;
						preamble = 0;
					} else if( pulseWidths[pidx] < 0 || pulseWidths[pidx] > 8 ) {
						inSync = false;
					}
					
					if( inSync ) {		
						if( pulseWidths[pidx] >= 0 && pulseWidths[pidx] <= 8 ) {						
							if( pidx + 2 + 4 >= pp ) {
								for (int i = 0; i < (pp - pidx); i++) {
									pulseWidths[i] = pulseWidths[pidx + i];
								}
								resumeIndex = 0;
								pendingCount = pp - pidx;
								return;
							}
							
							int startBits = 0;
							int k;
							for (k = pidx; k < pidx + 2; k++) {
								if( startBits == 0 && pulseWidths[k] >= 4 && pulseWidths[k] <= 8 ) {
									startBits++;
								} 
								else 
								if( startBits == 1 && pulseWidths[k] >= 0 && pulseWidths[k] <= 4 ) {
									startBits++;
								} 
								else {
									startBits = 0;
									break;
								}
							}
							
							if( startBits == 2 && pulseWidths[k] >= 0 && pulseWidths[k] <= 4 ) {
								if( pidx + 16 + 4 >= pp ) {
									for (int i = 0; i < (pp - pidx); i++) {
										pulseWidths[i] = pulseWidths[pidx + i];
									}
									resumeIndex = 0;
									pendingCount = pp - pidx;
									return;
								}
								bitBuffer.setLength(0);
								bitBuffer.append("1");
		
								boolean fail = false;
								for (int i = pidx + 2, ii = 0; i < pidx + 16; i++) {							
									ii++;
									if( ii == 2 && pulseWidths[i] >= 0 && pulseWidths[i] <= 4 
											    && pulseWidths[i-1] >= 4 && pulseWidths[i-1] <= 8 ) {
										bitBuffer.append("1");
										ii = 0;
									} 
									else 
									if( ii == 2 && pulseWidths[i] >= 0 && pulseWidths[i] <= 4 
											    && pulseWidths[i-1] >= 0 && pulseWidths[i-1] <= 4  ) {
										bitBuffer.append("0");
										ii = 0;
									}
									
									// Check for start char, first 8 bits
								   	if( ii > 2 || !"10100100".startsWith(bitBuffer.toString()) ) {
										fail = true;
										break;
									}
								}
								
								if( !fail && "10100100".equals(bitBuffer.toString()) ) {
									handleFrame(bitBuffer.reverse().toString());
									b = pidx + 16;
									break header;
								} 
							}	
						}
					}
					continue;
				}
				b = pidx;
			}

			bitBuffer.setLength(0);
			int i = 0;
			int j = 0;
			// Collect available bits
			while( b < pp ) {
				b++;
				i++;
				j++;
				
				if( i == 2 && pulseWidths[b-1] >= 0 && pulseWidths[b-1] <= 4
						   && pulseWidths[b-2] >= 4 && pulseWidths[b-2] <= 8 ) {
					bitBuffer.append("1");
					i = 0;
				} 
				else 
				if( i == 2 && pulseWidths[b-1] >= 0 && pulseWidths[b-1] <= 4
						   && pulseWidths[b-2] >= 0 && pulseWidths[b-2] <= 4  ) {
					bitBuffer.append("0");
					i = 0;
				} 
				
				
				if( bitBuffer.length() == 8 && b < pp ) {
					handleFrame(bitBuffer.reverse().toString());
					bitBuffer.setLength(0);
					
					if( frame.isEmpty() ) {
						pidx = b+16;
						reset();
						break;
					}
					j = 0;
				}
				
				if( i > 2 && b <= pp ) {
					if( !frame.isEmpty() ) {
						handleFrame(null);
					}
					
					if( frame.isEmpty() ) {
						pidx = b-j;
						reset();
						break;
					}
					frame.clear();
					break;					
				}
				
				if( b >= pp ) {
					// reached the end of buffer
					frame.clear();
					resumeIndex = pidx;
					pendingCount = pp;					
					return;
				}
			}
		}

		reset();
	}

	/**
	 * Scans pulses from resumeIndex: finds a gap, checks for the start byte, then reads bytes
	 * until the frame ends, the pulses stop matching or the stored pulses run out.
	 */
	private synchronized void decodeFramesWithRate(int pp) {	
		// Expected pulse widths in samples for the supported sample rates
		final int ws = sampleRate == 16000?        4 :        
					  (sampleRate == 22050?        5 : 
					  (sampleRate == 44100?       10 : 0));
		// ws is the wide width, sb the short one and tt the tolerance. At 44100 Hz, ws = 10, sb =
		// 4 and tt = 2, so wide pulses are 8 to 13 samples and short ones 2 to 6; other rates
		// leave all three at 0.
		final int sb = sampleRate == 16000?        2 : 
					  (sampleRate == 22050?        2 : 
					  (sampleRate == 44100?        4 : 0));
		final int tt = sampleRate == 16000?        1 : 
					  (sampleRate == 22050?        1 : 
					  (sampleRate == 44100?        2 : 0));
		int preamble = 0;
		
		int pidx = resumeIndex;
		for (; pidx < pp; pidx++) {
			int b;
			// Looks for a frame start: four pulses of gap width in a row while unsynced mean a gap
			// and pidx steps back to the first of them, while a pulse outside every accepted width
			// drops sync.
			if( pendingCount == 0 || (pendingCount > 0 && frame.isEmpty()) ) {
				// Searching for gap
				if( !inSync && pulseWidths[pidx] >= (ws - tt) && pulseWidths[pidx] <= (ws + tt + 1) ) {
					preamble++;
				} else {
					preamble = 0;
				}
				// Gap found, step back into it
				if( preamble == 4 ) {
					pidx = pidx - preamble + 1;
					inSync = true;
					preamble = 0;
				} else if( pulseWidths[pidx] < (sb - tt) || pulseWidths[pidx] > (ws + tt + 1) ) {
					inSync = false;
				}
				
				// Only a synced pulse of an accepted width can begin the start marker.
				if( !inSync || pulseWidths[pidx] < (sb - tt) || pulseWidths[pidx] > (ws + tt + 1) ) {
					continue;
				}
				// With 8 or fewer pulses left, the rest from pidx on moves to the front of
				// pulseWidths as pendingCount, so the next buffer extends it.
				if( pidx + 4 + 4 >= pp ) {
					for (int i = 0; i < (pp - pidx); i++) {
						pulseWidths[i] = pulseWidths[pidx + i];
					}
					resumeIndex = 0;
					pendingCount = pp - pidx;
					return;
				}
				
				// The start marker is four short pulses
				int pulses = 0;
				int k;
				for (k = pidx; k < pidx+4; k++) {
					if( pulseWidths[k] >= (sb - tt) && pulseWidths[k] <= (sb + tt) ) {
						pulses++;
					} 
					else {
						pulses = 0;
						break;
					}
				}
				
			 	// The pulse after the four-pulse marker must also be of an accepted width.
			 	if( pulses != 4 || pulseWidths[k] < (sb - tt) || pulseWidths[k] > (ws + tt + 1) ) {
			 		continue;
			 	}
				// The start byte uses pulses up to pidx + 21, so with 26 or fewer left the tail is
				// kept for the next buffer the same way.
				if( pidx + 22 + 4 >= pp ) {
					for (int i = 0; i < (pp - pidx); i++) {
						pulseWidths[i] = pulseWidths[pidx + i];
					}
					resumeIndex = 0;
					pendingCount = pp - pidx;
					return;
				}
				
				boolean fail = false;
				int ii = 0;
				bitBuffer.setLength(0);
				bitBuffer.append("1");
				
				// A 1 is four short pulses and a 0 is two wide ones, each checked against the next
				// expected bit of 10100100. After the leading 1 from the marker, 0100100 takes 5 x
				// 2 + 2 x 4 = 18 pulses, pidx + 4 to pidx + 21.
				for (int i = pidx+4; i < pidx+22; i++) {
					
					if( "10100100".charAt(bitBuffer.length()) == '1' 
							&& pulseWidths[i] >= (sb - tt) && pulseWidths[i] <= (sb + tt) ) {
						ii++;
						if( ii == 4 && pulseWidths[i-1] >= (sb - tt) && pulseWidths[i-1] <= (sb + tt) 
										&& pulseWidths[i-2] >= (sb - tt) && pulseWidths[i-2] <= (sb + tt)
										&& pulseWidths[i-3] >= (sb - tt) && pulseWidths[i-3] <= (sb + tt) ) {
							bitBuffer.append("1");
							ii = 0;
						}
					} 
					else 
					if( "10100100".charAt(bitBuffer.length()) == '0' 
						&& pulseWidths[i] >= (ws - tt) && pulseWidths[i] <= (ws + tt + 1) ) {
						ii++;
						if( ii == 2 && pulseWidths[i-1] >= (ws - tt) && pulseWidths[i-1] <= (ws + tt + 1) ) {
							bitBuffer.append("0");
							ii = 0;
						}
					} 
					else {
						fail = true;
						break;
					}
				   	
				   	if( ii > 4 || !"10100100".startsWith(bitBuffer.toString()) ) {
						fail = true;
						break;
					}
				}
				
				if( fail || !"10100100".equals(bitBuffer.toString()) ) {
					continue;
				}
				// Bits arrive low bit first, so the buffer is reversed; handleFrame then sees
				// 00100101.
				handleFrame(bitBuffer.reverse().toString());
				b = pidx + 22;
			} else {
				b = pidx;
			}

			bitBuffer.setLength(0);
			// gap counts pulses since the last bit, and j counts pulses since the last full byte.
			int j = 0, gap = 0;
			// Collect available bits
			while( true ) {
				if( b >= pp ) {
					b = pidx;
					break;
				}
				b++;
				gap++;
				j++;
				
				if( gap == 2 && pulseWidths[b-1] >= (ws - tt) && pulseWidths[b-1] <= (ws + tt + 1)
							 && pulseWidths[b-2] >= (ws - tt) && pulseWidths[b-2] <= (ws + tt + 1) ) {
					bitBuffer.append("0");
					gap = 0;
				} 
				else 
				if( gap == 4 && pulseWidths[b-1] >= (sb - tt) && pulseWidths[b-1] <= (sb + tt)
						   	&& pulseWidths[b-2] >= (sb - tt) && pulseWidths[b-2] <= (sb + tt)
						   	&& pulseWidths[b-3] >= (sb - tt) && pulseWidths[b-3] <= (sb + tt)
						   	&& pulseWidths[b-4] >= (sb - tt) && pulseWidths[b-4] <= (sb + tt) ) {
					bitBuffer.append("1");
					gap = 0;
				} 
				
				
				// A full byte goes to handleFrame. An empty frame afterwards means the byte
				// completed the frame or was not accepted, so scanning resumes from b looking for
				// a gap.
				if( bitBuffer.length() == 8 && b < pp ) {
					handleFrame(bitBuffer.reverse().toString());
					bitBuffer.setLength(0);
					j = 0;
					
					if( frame.isEmpty() ) {
						reset();
						break;
					}
				}
				
				// More than four pulses without a bit ends the byte stream. A partial frame is
				// reported as interrupted and dropped; with no frame open, the scan backs up j
				// pulses to where the unfinished byte began.
				if( gap > 4 && b <= pp ) {
					if( !frame.isEmpty() ) {
						handleFrame(null);
					}
					
					if( frame.isEmpty() ) {
						b = b-j;
						reset();
						break;
					}
					frame.clear();
					b = pidx;
					break;					
				}
				
				// When the pulses run out mid-frame, the frame is dropped and resumeIndex keeps
				// pidx. Once the next buffer adds pulses, the frame is decoded again from its
				// start byte, and onReadData sees those bytes again.
				if( b >= pp ) {
					// reached the end of buffer
					frame.clear();
					resumeIndex = pidx;
					pendingCount = pp;					
					return;
				}
			}
			// The loop's increment then moves one past b.
			pidx = b;
		}

		reset();
	}
	
	/**
	 * s is one byte as bits, high bit first, or null when the byte stream broke off. Only 00100101
	 * (0x25) opens a frame; other bytes with no frame open are ignored, which leaves the frame
	 * empty for the decoder to see.
	 */
	private void handleFrame(String s) {
		if( "00100101".equals(s) && frame.isEmpty() ) {
			expectedLength = 0;
			frame.add(s);
			handler.onReadData(s);
		}
		else if( !frame.isEmpty() ) {
			if( s != null ) {
				frame.add(s);
				handler.onReadData(s);
			}
			
			// Handle second byte data length
			if( expectedLength == 0 && frame.size() == 2 ) {
				// A length byte below 255 is the payload length; 255 means the next byte is added,
				// so 255 then 00000100 gives 259. Length bytes are removed, so index 1 becomes the
				// first byte after them.
				int len = Integer.parseInt(frame.get(1).toString(), 2);
				if( len < 255 ) {
					expectedLength = len;
					// Remove the length byte
					frame.remove(1);
				}
			} else
			// Handle third byte data length
			if( expectedLength == 0 && frame.size() == 3 ) {
				int ext = Integer.parseInt(frame.get(1).toString(), 2);
				if( ext == 255 ) {
					int len = Integer.parseInt(frame.get(2).toString(), 2);
					expectedLength = ext + len;
					// Remove the length bytes
					frame.remove(2);
					frame.remove(1);
				}
			}
						
			long lrc = 0;

			int nbf = frame.size();

			// lrc is the product of the bytes at index 1 and 3, mod 256; 0x10 and 0x11 give 272 %
			// 256 = 16.
			if( nbf >= 4 ) {
				long sc = Long.parseLong((String) frame.get(1), 2);
				long ns = Long.parseLong((String) frame.get(3), 2);
				lrc = (sc * ns) % 256;
			}
			
			// Completion needs expectedLength + 2 entries; with expectedLength 3 that is the start
			// byte and four more.
			if( s == null || (expectedLength > 0 && expectedLength == (frame.size() - 2)) ) {
				StringBuffer data = new StringBuffer();
				// Indexes 1 and 3 feed lrc and are not output. Index 2 and each index from 4 on
				// are XORed with a key entry plus lrc and written as two hex digits and a space.
				if( nbf >= 4 ) {
					for (int i = 2; i < nbf; i++) {
						long mb = 0;
						if( i == 2 ) {
							mb = xorKeys[(i-1) % xorKeys.length] + lrc;
						}
						else
						if( i == 3 ) {
							continue;
						}
						else {
							mb = xorKeys[(i-2) % xorKeys.length] + lrc;
						}
						
						long sm = Long.parseLong((String) frame.get(i), 2);
						long xm = sm^mb;
						String s2 = Long.toHexString(xm);
						
						if( s2.length() == 1 ) {
							data.append("0");
						}
						data.append(s2);
						data.append(" ");
					}
				}
				
				if( s != null && expectedLength > 0 && expectedLength == (frame.size() - 2) ) {
					if( expectedLength > 0 && expectedLength == (frame.size() - 2) ) {
						// The simple check for full data
						if (handler.isDebug()) {
							Log.d("DataParser", "Final=>% " + data.toString().trim() + " lrc=>"+ lrc +" " + expectedLength + " " + (frame.size()-2));
						}
						// The cleared frame tells the decode loop the frame ended, and eight 00
						// bytes are appended before the response goes on.
						parseComplete = true;
						frame.clear();
						data.append("00 00 00 00 00 00 00 00");
						processResponse(data.toString().trim());
					}
				}
				else {
					if (handler.isDebug()) {
						Log.d("DataParser", "Final=>% " + data.toString().trim() + "(interrupted)" + " lrc=>"+ lrc +" " + expectedLength + " " + (frame.size()-2));
					}
				}
			}
			
		}
	}
	
	/**
	 * Runs on the decode worker while it holds this object's lock.
	 */
	private void processResponse(String response) {
		handler.setReadable(true);
				
		// Update the writable flag
		if( handler.isWritable() && response.startsWith("32 3f 00 00") ) {
			handler.setWritable(false);
		}
		
		// While writing is off, four prefixes change nothing. A response over 47 characters either
		// starts with one of two fixed prefixes, and then its bytes become the version characters,
		// or at most 50 characters long it turns writing back on. Each byte takes three characters
		// less the last space, so 50 characters is 17 bytes: 9 decoded plus the 8 padding bytes.
		if( !handler.isWritable() ) {
			if( response.toLowerCase().startsWith("ff 00") ) {
				// Do nothing
			} else
			if( response.toLowerCase().startsWith("32 3f 00") ) {
				// Do nothing
			} else 
			if( response.toLowerCase().startsWith("33 3f 00") ) {
				// Do nothing
				
			} else
			if( response.toLowerCase().startsWith("ff 3f 00") ) {
				// Do nothing
				
			} else 
			if( response.length() > 47 ) {
				if( response.startsWith("69 4d 61 67 50 61 79 20 76") 
						|| response.startsWith("69 4d 69 78 50 61 79 20 76") ) {
					String[] fds = response.split(" ");
					StringBuffer buf = new StringBuffer();
					for (int i = 0, n = fds.length; i < n; i++) {
						buf.append((char) Integer.parseInt(fds[i], 16));
					}
					handler.setReaderVersion(buf.toString());
					handler.setWritable(true);
				} else 
				// Response does not match any pattern above, then check for length
				if( response.length() <= 50 ) {
					handler.setWritable(true);
				}
			}
		}
		
		// Hand the response over on a new thread
		Thread th = new Thread(new ResponseDispatcher(this, response));
		th.start();
	}
}
