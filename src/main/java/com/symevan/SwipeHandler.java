/*
 * Drives a card reader attached through the audio jack. A power tone plays on one stereo channel,
 * an optional command tone on the other, and captured input audio is decoded into data. The
 * powerOn variants pick settings held in a ReaderEnvironment and call startDevice, which first
 * releases any earlier run through stopDevice, then builds the generators and the capture, starts
 * their threads and notifies listeners. test and quickTest scan the profile's sample rates,
 * frequencies, channels and signal pairs, starting and stopping the device while polling the
 * environment's readable and writable flags. Worker threads are coordinated through plain boolean
 * fields and spin loops, and _startingFlag keeps a start and a stop from overlapping.
 */
package com.symevan;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.symevan.utils.AudioUtils;
import com.symevan.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class SwipeHandler {

	public static final int MODE_MAG_CARD = 1;
	public static final int MODE_IC_CARD = 2;

	public static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;

	private static final String TAG = "SwipeHandler";

	/**
	 * Holds SwipeListener objects; addSwipeListener skips duplicates, and every event loop below
	 * walks this list.
	 */
	List _listeners = new ArrayList();

	private int _mode = MODE_MAG_CARD;

	Context _context;

	/**
	 * Changed only by handleConnected and handleDisconnected; isConnected ignores it when
	 * _checkConnection is false.
	 */
	boolean _isConnected = false;

	private boolean _isPowerOn = false;
	/**
	 * Set by powerOff and cleared at the start of powerOn, startDevice and the tests. The wait
	 * loops and test scans poll it to stop early.
	 */
	private boolean _cancelFlag = false;
	private boolean _readonly = false;
	/**
	 * True while startDevice or stopDevice is in progress; the other one spins until it is
	 * cleared.
	 */
	private boolean _startingFlag = false;
	private boolean _debug = false;
	private boolean _highSpeed = false;

	private boolean _checkConnection = true;

	/**
	 * Extra attempts in getDataWithCipherCode; 0 gives a single attempt.
	 */
	private int _retryCount = 0;

	/**
	 * Per-attempt wait in getDataWithCipherCode, multiplied by 1000 to get milliseconds.
	 */
	private int _timeout = 5; // seconds

	/**
	 * Current power and command settings plus the readable and writable flags; saved by powerOff
	 * when readable and by onDestroy.
	 */
	private ReaderEnvironment _env;

	private AudioCapture _dataRecord;
	private ToneGenerator _command;
	private PowerToneGenerator _power;

	protected HeadsetReceiver receiver;

	/**
	 * Registers the headset receiver and AudioUtils listeners; onDestroy undoes both, so it must
	 * be called before the context goes away.
	 */
	public SwipeHandler(Context context) {
		_context = context;
		_env = new ReaderEnvironment(context);

		// headset receiver
		receiver = new HeadsetReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

		_context.registerReceiver(receiver, filter);

		AudioUtils.register(_context);
	}

	public void addSwipeListener(SwipeListener listener) {
		if (!_listeners.contains(listener)) {
			_listeners.add(listener);
		}
	}

	public void removeSwipeListener(SwipeListener listener) {
		_listeners.remove(listener);
	}
	
	public int getMode() {
		return _mode;
	}

	/**
	 * Only the two MODE_ constants are accepted; writeCipherCode also switches to MODE_IC_CARD
	 * when it sends the IC-card mode command.
	 */
	public void setMode(int mode) {
		if (mode != MODE_MAG_CARD && mode != MODE_IC_CARD) {
			throw new IllegalArgumentException(
					"The mode must be SwipeHandler.MODE_MAG_CARD"
							+ " or SwipeHandler.MODE_IC_CARD");
		}
		_mode = mode;
	}

	public boolean isDebug() {
		return _debug;
	}

	public void setDebug(boolean debug) {
		_debug = debug;
	}

	public boolean isCheckConnection() {
		return _checkConnection;
	}

	public void setCheckConnection(boolean checkConnection) {
		_checkConnection = checkConnection;
	}

	public int getRetryCount() {
		return _retryCount;
	}

	public void setRetryCount(int retryCount) {
		_retryCount = retryCount;
	}

	public int getTimeout() {
		return _timeout;
	}

	public void setTimeout(int timeout) {
		_timeout = timeout;
	}

	public boolean isReadonly() {
		return _readonly;
	}

	public void setReadonly(boolean readonly) {
		_readonly = readonly;
	}

	public boolean isHighSpeed() {
		return _highSpeed;
	}

	public void setHighSpeed(boolean highSpeed) {
		_highSpeed = highSpeed;
	}

	/**
	 * True only while powered and after the environment has been marked readable.
	 */
	public boolean detect() {
		return isPowerOn() && isReadable();
	}

	public boolean isPowerOn() {
		return _isPowerOn;
	}

	/**
	 * Runs test() only when the environment is unverified: connected, read-only and not yet
	 * readable, or read-write and not yet writable.
	 */
	public synchronized void powerOn() {
		powerOff();

		_cancelFlag = false;

		// test when not tested
		if ((isConnected() && isReadonly() && !isReadable())
				|| (!isReadonly() && !isWritable())) {

			test();
		}

		// check environment
		if (!isReadable()) {
			// default environment
			ReaderProfile profile = ProfileProvider.getProfile();
			// When still unreadable, index 0 of each profile array serves as the default setting.
			_env.powerFrequency = profile.frequencies()[0];
			_env.powerChannel = profile.channels()[0];
			short[][] signals = profile.signals();
			_env.defaultCommandSignal = signals[0][0];
			_env.otherCommandSignal = signals[0][1];
			_env.sampleRate = profile.sampleRates()[0];
		} else if (!isReadonly() && !isWritable()) {
			// default environment
			short[][] signals = ProfileProvider.getProfile().signals();
			// Readable but not writable in read-write mode: only the command signal pair is reset,
			// and the verified power settings are kept.
			_env.defaultCommandSignal = signals[0][0];
			_env.otherCommandSignal = signals[0][1];
		}

		// start
		if (isConnected() && !_cancelFlag) {
			// The command tone is enabled unless read-only mode is set.
			startDevice(_env.powerFrequency, _env.powerChannel, !isReadonly(),
					_env.defaultCommandSignal, _env.otherCommandSignal,
					_env.sampleRate, _env.filterSignal);
		}
	}

	/**
	 * Ignores the stored environment and the read-only flag; only the filter signal is taken from
	 * _env.
	 */
	public synchronized void powerOnWithDefaultEnvironment() {
		// default environment
		ReaderProfile profile = ProfileProvider.getProfile();
		short[][] signals = profile.signals();
		startDevice(profile.frequencies()[0], profile.channels()[0], true,
				signals[0][0], signals[0][1], profile.sampleRates()[0],
				_env.filterSignal);
	}

	public synchronized void powerOn(int frequency, int channel,
			short defaultCommandSignal, short otherCommandSignal, int sampleRate) {
		// Equal signals give no distinguishable pair, so the command generator is not created.
		if (defaultCommandSignal == otherCommandSignal) {
			startDevice(frequency, channel, false, defaultCommandSignal,
					otherCommandSignal, sampleRate, _env.filterSignal);
		} else {
			startDevice(frequency, channel, true, defaultCommandSignal,
					otherCommandSignal, sampleRate, _env.filterSignal);
		}
	}

	private synchronized void startDevice(int powerFrequency, int powerChannel,
			boolean isCommandEnabled, short defaultCommandSignal,
			short otherCommandSignal, int sampleRate, short filterSignal) {

		// stop first
		_cancelFlag = false;

		// stopDevice clears _isPowerOn when it runs, so the return below is normally taken only
		// when disconnected.
		stopDevice();

		if (!isConnected() || isPowerOn()) {
			return;
		}

		// waiting for last job starting
		while (_startingFlag) {
			// waiting for stopping
		}

		// Set before the generators are created, so if creation throws the handler still counts as
		// powered and a later stopDevice runs its release path.
		_isPowerOn = true;
		_startingFlag = true;

		// These stored values are what the getters report and what env.save persists.
		_env.powerFrequency = powerFrequency;
		_env.powerChannel = powerChannel;
		_env.defaultCommandSignal = defaultCommandSignal;
		_env.otherCommandSignal = otherCommandSignal;
		_env.sampleRate = sampleRate;
		_env.filterSignal = filterSignal;

		AudioManager manager = (AudioManager) _context
				.getSystemService(Context.AUDIO_SERVICE);

		if (manager.isSpeakerphoneOn()) {
			manager.setSpeakerphoneOn(false);
		}

		AudioUtils.enableStream(_context, STREAM_TYPE);

		// sample rates from 16000 up always use high speed
		boolean isHighSpeed = _highSpeed || sampleRate >= 16000;

		// create the power and command generators
		try {
			// The power tone and the command tone always go to opposite stereo channels.
			if (powerChannel == AudioUtils.CHANNEL_LEFT) {
				_power = new PowerToneGenerator(powerFrequency, 44100,
						AudioUtils.CHANNEL_LEFT);

				if (isCommandEnabled) {
					_command = new ToneGenerator(this,
							1320,
							44100,
							AudioUtils.CHANNEL_RIGHT, defaultCommandSignal,
							otherCommandSignal, isHighSpeed);
				} else {
					_command = null;
				}
			} else {
				_power = new PowerToneGenerator(powerFrequency, 44100,
						AudioUtils.CHANNEL_RIGHT);

				if (isCommandEnabled) {
					_command = new ToneGenerator(this,
							1320,
							44100,
							AudioUtils.CHANNEL_LEFT, defaultCommandSignal,
							otherCommandSignal, isHighSpeed);
				} else {
					_command = null;
				}
			}

			// analyse the input audio
			_dataRecord = new AudioCapture(this, sampleRate, filterSignal, "0",
					6, isHighSpeed);

			AudioCapture capture = _dataRecord;
			// The flags are reset before the thread starts, so the task sees recording true. The
			// capture starts before the power tone.
			if (!capture.recording) {
				capture.recording = true;
				capture.finished = false;
				capture.reading = false;
				new Thread(new AudioCaptureTask(capture)).start();
			}

		} catch (Exception e) {
			Log.e(TAG, "Power on fail!", e);
		}

		// Upper bound in milliseconds on waiting for the capture to report reading: 50 by default,
		// 1000 for the listed manufacturers or SDK at or above Ice Cream Sandwich.
		int max = 50;
		String manufacturer = DeviceUtils.getManufacturer();
		int android = DeviceUtils.getSDKVersion();
		if ("Samsung".equalsIgnoreCase(manufacturer)
				|| "Coolpad".equalsIgnoreCase(manufacturer)
				|| "Yulong".equalsIgnoreCase(manufacturer)
				|| "Lenovo".equalsIgnoreCase(manufacturer)
				|| "unknown".equalsIgnoreCase(manufacturer) || android >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			max = 1000;
		}

		long start = System.currentTimeMillis();
		// Ends once the capture is reading, on cancel, on disconnect, or when max milliseconds
		// have passed.
		while (isConnected() && _dataRecord != null && !_dataRecord.reading
				&& !_cancelFlag
				&& System.currentTimeMillis() - start < max) {
			// waiting for starting
		}

		// The power tone starts only after the capture wait above.
		if (isConnected() && _power != null) {
			PowerToneGenerator power = _power;
			if (!power.playing) {
				power.playing = true;
				power.finished = false;
				new Thread(new PowerToneTask(power)).start();
			}
		}

		if (isConnected()) {
			for (SwipeListener listener : (List<SwipeListener>) _listeners) {
				listener.onStarted(new SwipeEvent(this,
						SwipeEvent.TYPE_STARTED, "Desvice is started!"));
			}
		}

		// check if maybe starting fail
		new StartupWatchdog(this, _power).start();

		// Cleared last, releasing any stopDevice spinning on it.
		_startingFlag = false;
	}

	/**
	 * The cancel flag makes any wait loop in progress end early. Settings are saved only once
	 * verified readable.
	 */
	public synchronized void powerOff() {
		_cancelFlag = true;

		stopDevice();

		// verify
		if (isReadable()) {
			_env.save();
		}
	}

	/**
	 * Tears down the capture, then the command generator, then the power generator. Each waits for
	 * its worker's finished flag before releasing its audio object. Release errors are swallowed
	 * so the later parts are still released.
	 */
	private synchronized void stopDevice() {
		if (!isPowerOn()) {
			return;
		}

		// waiting for last job starting
		while (_startingFlag) {
			// waiting for stopping
		}

		_startingFlag = true;

		// stop and release data recording
		if (_dataRecord != null) {
			try {
				AudioCapture capture = _dataRecord;
				if (capture.recording) {
					capture.recording = false;
					while (!capture.finished) {
						// waiting for the recording thread to stop
					}
				}
				try {
					if (capture.audioRecord != null) {
						capture.audioRecord.release();
					}
				} catch (Exception e) {
				}
				capture.audioRecord = null;
				try {
					if (capture.secondaryDecoder != null) {
						capture.secondaryDecoder.release();
					}
				} catch (Exception e) {
				}
				capture.secondaryDecoder = null;
				try {
					if (capture.primaryDecoder != null) {
						capture.primaryDecoder.stop();
					}
				} catch (Exception e) {
				}
				capture.primaryDecoder = null;
			} catch (Exception e1) {
			}
		}
		_dataRecord = null;

		// stop and release command generation
		if (_command != null) {
			try {
				ToneGenerator generator = _command;
				if (generator.playing) {
					generator.playing = false;
					while (!generator.finished) {
						// waiting for the command thread to stop
					}
					// Commands still queued are dropped once the command thread has stopped.
					generator.sendQueue.clear();
				}
				try {
					if (generator.audioTrack != null) {
						generator.audioTrack.release();
					}
				} catch (Exception e) {
				}
				generator.audioTrack = null;
			} catch (Exception e1) {
			}
		}
		_command = null;

		// stop and release power generation
		if (_power != null) {
			try {
				PowerToneGenerator power = _power;
				if (power.playing) {
					power.playing = false;
					while (!power.finished) {
						// waiting for the power thread to stop
					}
				}
				try {
					if (power.track != null) {
						power.track.release();
					}
				} catch (Exception e) {
				}
				power.track = null;
			} catch (Exception e1) {
			}
		}
		_power = null;

		_isPowerOn = false;

		// Listeners are notified only when a powered device was actually stopped, because the
		// early return above skips this.
		for (SwipeListener listener : (List<SwipeListener>) _listeners) {
			listener.onStopped(new SwipeEvent(this, SwipeEvent.TYPE_STARTED,
					"Desvice is stopped!"));
		}

		_startingFlag = false;
	}

	public boolean isConnected() {
		// With connection checking off, the reader is always treated as connected.
		if (!isCheckConnection()) {
			return true;
		}

		return _isConnected;
	}

	void handleDisconnected() {
		// Cleared before powerOff, so wait loops and isConnected checks in any running test stop
		// at once.
		_isConnected = false;

		AudioUtils.disableStream(_context, STREAM_TYPE);

		powerOff();

		for (SwipeListener listener : (List<SwipeListener>) _listeners) {
			listener.onDisconnected(new SwipeEvent(this,
					SwipeEvent.TYPE_DISCONNECTED, "Device is disconnected!"));
		}
	}

	void handleConnected() {
		// Repeated plug events while connected are ignored, so listeners get one onConnected.
		if (_isConnected) {
			return;
		}

		_isConnected = true;

		AudioManager manager = (AudioManager) _context
				.getSystemService(Context.AUDIO_SERVICE);
		if (manager.isSpeakerphoneOn()) {
			manager.setSpeakerphoneOn(false);
		}

		AudioUtils.enableStream(_context, STREAM_TYPE);

		for (SwipeListener listener : (List<SwipeListener>) _listeners) {
			listener.onConnected(new SwipeEvent(this,
					SwipeEvent.TYPE_CONNECTED, "Device is connected!"));
		}
	}

	public void onReadData(String raw) {
		for (SwipeListener listener : (List<SwipeListener>) _listeners) {
			listener.onReadData(new SwipeEvent(this, SwipeEvent.TYPE_READDATA,
					raw));
		}
	}

	private String _lastResponse = null;

	public void onParseData(String sdk) {
		// getDataWithCipherCode polls this field for the reply.
		_lastResponse = sdk;

		for (SwipeListener listener : (List<SwipeListener>) _listeners) {
			listener.onParseData(new SwipeEvent(this,
					SwipeEvent.TYPE_PARSEDATA, sdk));
		}
	}

	/**
	 * Clears both the stored preferences and the in-memory flags, so the next powerOn on a
	 * connected reader runs test().
	 */
	public void clearEnvironment() {
		ReaderEnvironment env = _env;
		SharedPreferences.Editor editor = env.preferences.edit();
		editor.putBoolean("readable", false);
		editor.putBoolean("writable", false);
		editor.commit();
		env.readable = false;
		env.writable = false;
	}

	public boolean isReadable() {
		return _env.readable;
	}

	public void setReadable(boolean readable) {
		_env.readable = readable;
	}

	public boolean isWritable() {
		return _env.writable;
	}

	public void setWritable(boolean writable) {
		_env.writable = writable;
	}

	public int getPowerFrequency() {
		return _env.powerFrequency;
	}

	public int getPowerChannel() {
		return _env.powerChannel;
	}

	public short getDefaultCommandSignal() {
		return _env.defaultCommandSignal;
	}

	public short getOtherCommandSignal() {
		return _env.otherCommandSignal;
	}

	public int getSampleRate() {
		return _env.sampleRate;
	}

	public short getFilterSignal() {
		return _env.filterSignal;
	}

	/**
	 * Environment download and upload are not supported: both getters return false and both
	 * setters do nothing.
	 */
	public boolean isDownloadEnvironment() {
		return false;
	}

	public void setDownloadEnvironment(boolean downloadEnvironment) {

	}

	public boolean isUploadEnvironment() {
		return false;
	}

	public void setUploadEnvironment(boolean uploadEnvironment) {

	}

	public String getReaderVersion() {
		return _env.readerVersion;
	}

	public void setReaderVersion(String version) {
		_env.readerVersion = version;
	}

	/**
	 * Throws on a null or empty code but returns silently when disconnected, unpowered, or running
	 * without a command generator. The command playback thread is started on first use, followed
	 * by a wait of up to one second.
	 */
	public void writeCipherCode(String cipherCode) {
		if (cipherCode == null || "".equals(cipherCode)) {
			throw new IllegalArgumentException(
					"The cipher code must be not null.");
		}

		if (!isConnected()) {
			return;
		}

		if (!isPowerOn() || _command == null) {
			return;
		}

		if (!_command.playing) {
			ToneGenerator generator = _command;
			if (!generator.playing) {
				generator.playing = true;
				generator.finished = false;
				new Thread(new TonePlaybackTask(generator)).start();
			}

			waitOneSecond();
		}

		// Sending the IC-card mode command switches the handler's mode before the command goes
		// out.
		if (getMode() != MODE_IC_CARD
				&& CipherCommand.IC_CARD_MODE_COMMAND.equalsIgnoreCase(cipherCode
						.trim())) {
			setMode(MODE_IC_CARD);
		}
		if (isConnected() && isPowerOn() && _command != null) {
			_command.sendHexCommand(cipherCode.trim());
		}
	}

	/**
	 * Makes _retryCount + 1 attempts. Each clears _lastResponse, sends the code and polls every 20
	 * ms for up to _timeout * 1000 ms. A reply starting with any of the three RESPONSE_PREFIX
	 * values counts as failed, so another attempt is made. With retry 2 and timeout 5, that is up
	 * to three attempts of about 5000 ms each. It returns the last reply, prefixed or not, or
	 * null.
	 */
	public String getDataWithCipherCode(String cipherCode) {
		int count = _retryCount + 1;
		while (count-- > 0) {
			if (!isPowerOn()) {
				return null;
			}

			_lastResponse = null;
			writeCipherCode(cipherCode);

			int wait = 0;
			while (_lastResponse == null && cipherCode != null
					&& wait < _timeout * 1000) {
				// waiting ...
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// do nothing
				}
				wait += 20;
			}
			if (_lastResponse != null
					&& !_lastResponse
							.startsWith(CipherCommand.RESPONSE_PREFIX_X)
					&& !_lastResponse
							.startsWith(CipherCommand.RESPONSE_PREFIX_Y)
					&& !_lastResponse
							.startsWith(CipherCommand.RESPONSE_PREFIX_Z)) {
				return _lastResponse;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// do nothing
			}
		}

		return _lastResponse;
	}

	public boolean testDevice() {
		return test();
	}

	/**
	 * Tries only the first frequency and sample rate on each channel, with the command disabled.
	 * It returns true at the first channel that becomes readable, and _env keeps that run's
	 * settings.
	 */
	public boolean quickTest() {
		if (!isConnected()) {
			return false;
		}

		if (isPowerOn()) {
			powerOff();
		}

		_cancelFlag = false;

		setReadable(false);
		setWritable(false);

		// check all of the channels and frequencies
		int[] sampleRates = ProfileProvider.getProfile().sampleRates();
		int[] powerFrequencies = ProfileProvider.getProfile().frequencies();
		int[] powerChannels = ProfileProvider.getProfile().channels();

		int j;
		// iterate each power channel
		for (j = 0; j < powerChannels.length; j++) {

			// check reading without command signals
			startDevice(powerFrequencies[0], powerChannels[j], false,
					(short) 0, (short) 0, sampleRates[0], (short) 600);

			waitUntilReadable();

			stopDevice();

			if (isReadable()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Scans sample rate, then frequency, then channel. Each combination first tries reading with
	 * the command off. If that fails, it tries with the first signal pair and a write command.
	 * Once readable in read-write mode, it tries each signal pair until both flags hold. It
	 * returns true at the first success. If the scan ends or throws, it falls back to fixed
	 * settings for certain devices.
	 */
	public boolean test() {
		if (!isConnected()) {
			return false;
		}

		boolean result = false;
		if (isPowerOn()) {
			powerOff();
		}
		_cancelFlag = false;

		try {
			// check all of the channels and frequencies
			int[] sampleRates = ProfileProvider.getProfile().sampleRates();
			int[] powerFrequencies = ProfileProvider.getProfile().frequencies();
			int[] powerChannels = ProfileProvider.getProfile().channels();

			waitOneSecond();

			int i, j;
			// iterate each sample rate
			for (j = 0; j < sampleRates.length; j++) {
				// For example, with three sample rates in high speed mode, only indexes 1 and 2
				// are tried.
				if (_highSpeed && j == 0) {
					// the first sample rate is skipped in high speed mode
					continue;
				}

				for (i = 0; i < powerFrequencies.length; i++) {
					channels:
					for (int k = 0; k < powerChannels.length; k++) {
						if (!isConnected()) {
							setReadable(false);
							setWritable(false);
							return false;
						}

						int powerFrequency = powerFrequencies[i];
						int powerChannel = powerChannels[k];
						int sampleRate = sampleRates[j];

						// On cancel the loops keep going but start nothing, so they run out and
						// reach the device fallback.
						if (!isConnected() || _cancelFlag) {
							continue;
						}

						// get the available command signals
						short[][] signals = ProfileProvider.getProfile()
								.signals();

						// reset the environment flags
						setReadable(false);
						setWritable(false);

						// check reading without command signals
						startDevice(powerFrequency, powerChannel, false,
								(short) 0, (short) 0, sampleRate, (short) 600);

						waitUntilReadable();

						stopDevice();

						waitOneSecond();

						int l;
						if (!isReadable() && isConnected()) {
							// command test
							if (!_cancelFlag) {
								startDevice(powerFrequency, powerChannel, true,
										signals[0][0], signals[0][1], sampleRate,
										(short) 600);

								waitUntilReadable();

								if (!isReadable() && isConnected()) {
									writeCipherCode(CipherCommand.WRITE_COMMAND);
									waitUntilWritable();
								}
								stopDevice();
							}

							// Still unreadable after the command attempt, so the next channel is
							// tried.
							if (!isReadable()) {
								continue;
							}
						}

						// In read-only mode with a readable device, the signal scan is skipped and
						// the true at the end of this block is returned.
						if (!isReadonly() || !isReadable()) {
							// iterate each signal pairs
							for (l = 0; l < signals.length; l++) {
								short[] signalPair = signals[l];

								if (!isConnected() || _cancelFlag) {
									// Moves on to the next channel, abandoning the remaining
									// signal pairs.
									continue channels;
								}

								startDevice(powerFrequency, powerChannel, true,
										signalPair[0], signalPair[1], sampleRate,
										(short) 600);

								writeCipherCode(CipherCommand.WRITE_COMMAND);
								waitUntilWritable();

								if (!isWritable() && isConnected() && !_cancelFlag) {
									writeCipherCode(CipherCommand.WRITE_COMMAND);
									waitUntilWritable();
								}

								stopDevice();

								if (DeviceUtils.getManufacturer()
										.equalsIgnoreCase("htc")
										&& getReaderVersion() != null
										&& getReaderVersion().startsWith(
												"iMixPay")
										&& l == 0) {
									// HTC with this reader skips the next signal pair
									setWritable(false);
									// Together with the loop's own increment this also passes over
									// pair 1, so the scan resumes at pair 2.
									l++;
									continue;
								}

								// check the command array
								if (isWritable() && isReadable()) {
									return true;
								}
							}

							// set a default command signal
							if (!isWritable() && isReadable()) {
								// Takes the first pair from the current profile and marks the
								// environment writable without testing it.
								if (ProfileProvider.hasMoreProfiles()) {
									signals = ProfileProvider.getProfile()
											.signals();

									_env.defaultCommandSignal = signals[0][0];
									_env.otherCommandSignal = signals[0][1];
									setWritable(true);
								}
							}

							// Only when both flags failed is the next channel tried; readable but
							// not writable still returns true below.
							if (!isWritable() && !isReadable()) {
								continue;
							}
						}

						return true;
					}
				}
			}
		} catch (Exception e) {
			// do nothing
		}

		// Reached after the scan ends without success or after an exception. Listed manufacturers
		// or model names get the profile defaults, and two models reporting an unknown
		// manufacturer get fixed values. Both are marked readable and writable.
		String manufacturer = DeviceUtils.getManufacturer();
		String product = DeviceUtils.getModel();

		// some of the unknow passed device
		if ("coolpad".equalsIgnoreCase(manufacturer)
				|| "Yulong".equalsIgnoreCase(manufacturer)
				|| (product.toLowerCase().indexOf("coolpad") >= 0 || product
						.toLowerCase().indexOf("yulong") >= 0)) {
			// default environment
			ReaderProfile profile = ProfileProvider.getProfile();
			_env.powerFrequency = profile.frequencies()[0];
			_env.powerChannel = profile.channels()[0];
			short[][] signals = profile.signals();
			_env.defaultCommandSignal = signals[0][0];
			_env.otherCommandSignal = signals[0][1];
			_env.sampleRate = profile.sampleRates()[0];

			setReadable(true);
			setWritable(true);

			result = true;
		} else if ("unknown".equalsIgnoreCase(manufacturer)
				&& ("B710".equalsIgnoreCase(product) || "M707-W"
						.equalsIgnoreCase(product))) {
			// special environment
			_env.powerFrequency = 8000;
			_env.powerChannel = AudioUtils.CHANNEL_RIGHT;
			_env.defaultCommandSignal = Short.MAX_VALUE;
			_env.otherCommandSignal = Short.MIN_VALUE;
			_env.sampleRate = 8000;

			setReadable(true);
			setWritable(true);

			result = true;
		}

		return result;
	}

	/**
	 * Spins for up to 1000 ms and ends early on disconnect or power-off.
	 */
	private void waitOneSecond() {
		long start = System.currentTimeMillis();
		while (isConnected() && isPowerOn()
				&& System.currentTimeMillis() - start < 1000) {
			// waiting for 1 second
		}
	}

	/**
	 * Spins for up to 1000 ms until readable, ending early on cancel, disconnect or power-off.
	 */
	private void waitUntilReadable() {
		long start = System.currentTimeMillis();
		while (!isReadable() && isConnected() && isPowerOn()
				&& !_cancelFlag
				&& System.currentTimeMillis() - start < 1000) {
			// waiting for readable signal
		}
	}

	/**
	 * Same as waitUntilReadable but waits for the writable flag, with a 2000 ms limit.
	 */
	private void waitUntilWritable() {
		long start = System.currentTimeMillis();
		while (!isWritable() && isConnected() && isPowerOn()
				&& !_cancelFlag
				&& System.currentTimeMillis() - start < 2000) {
			// waiting for writable signal
		}
	}

	public void onDestroy() {
		powerOff();

		// unregister event
		AudioUtils.unregister(_context);

		// save the setting
		_env.save();

		_context.unregisterReceiver(receiver);
	}
}
