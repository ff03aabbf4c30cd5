/*
 * Drives a device on a serial port from JavaScript: initialize opens the port and starts a reader
 * thread, and execute dispatches "available", "write", "config" and "init". Plain commands are
 * written to the port in one go. Cut payloads are streamed in chunks by a cut thread, which sends
 * the next chunk only after the reader sees an "R;" acknowledgement. The two threads coordinate
 * through volatile flags, and a stalled transfer is retried after a delay, up to the configured
 * limit. Results go to the callback of the latest "write", and every emitted message also goes to
 * the persistent "init" callback.
 */
package org.apache.cordova.plugin;

import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TenethPlugin extends CordovaPlugin {
	private static final String TAG = "DDF_TENETH_PLUGIN";
	private SerialPort mSerialPort;
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	private ReadThread mReadThread;
	private String receiveString;
	private CallbackContext callback;
	private CallbackContext eventCallback;
	private CordovaInterface cordova;
	private String sPort = "/dev/ttyS9";
	private int iBaudRate = 38400;
	private volatile boolean isRecvFail = false;
	private volatile boolean isRecvAllOk = false;
	/**
	 * Starts true so a new cut sends its first chunk at once. The reader sets it on each "R;" and
	 * the cut thread clears it after each chunk, so only one chunk is outstanding.
	 */
	private volatile boolean isRecvOk = true;
	/**
	 * Set by stop() and cleared at the start of every write; while it is true a running cut loop
	 * exits before sending more.
	 */
	private volatile boolean resetMachine = false;
	/**
	 * True only while a cut is in progress. It also makes the reader split replies at ";" and
	 * makes "OK;" mean the whole payload was taken.
	 */
	private volatile boolean isSendingInstructions = false;
	/**
	 * The cut thread now sending; an older one, or its pending retry, ends on seeing another here.
	 */
	private volatile Thread cutThread;
	/**
	 * The full payload of the latest cut, kept so a retry can resend it from the start.
	 */
	private String cutCommand = "";
	private int retryCount = 0;
	private Date lastWritten = new Date();
	/**
	 * Defaults that "config" may override: retries allowed, milliseconds without an
	 * acknowledgement before a retry, and milliseconds to wait before retrying.
	 */
	private int configRetryLimit = 2;
	private int configTimeBeforeCancel = 1200;
	private int configTimeBeforeRetry = 1000;

	@Override
	public void onDestroy() {
		Log.d(TAG, "Destroyed");
		if (mReadThread != null) {
			mReadThread.interrupt();
		}
		if (mSerialPort != null) {
			try {
				mSerialPort.close();
			} catch (Exception e) {
				Log.d(TAG, "Failed to close mSerialPort");
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	/**
	 * Sets the context of the Command. This can then be used to do things like
	 * get file paths associated with the Activity.
	 *
	 * @param cordova
	 *            The context of the main Activity.
	 * @param webView
	 *            The CordovaWebView Cordova is running in.
	 */
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		Log.d(TAG, "Initialized");
		this.cordova = cordova;
		super.initialize(cordova, webView);
		try {
			// If opening throws, mSerialPort stays null, and "available" reports that as false;
			// the error is only logged.
			mSerialPort = new SerialPort(new File(sPort), iBaudRate, 0);
			// Open the serial port and
			// get its output and input streams
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();

			mReadThread = new ReadThread();
			mReadThread.start();

		} catch (Exception e) {
			Log.d(TAG, "INIT FAIL");
			e.printStackTrace();
		}
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		if (action.equals("available")) {
			Log.d(TAG, "AVAIlable");

			boolean isAvailable = (mSerialPort != null);
			Log.d(TAG, "AVAIlable: " + isAvailable);
			callbackContext.success(Boolean.toString(isAvailable));
			return true;
		} else if (action.equals("write")) {
			String instructionSet = data.getString(0);
			this.callback = callbackContext;
			write(instructionSet);
			return true;
		} else if (action.equals("config")) {
			JSONObject config = data.getJSONObject(0);

			// Each optInt falls back to the current value, so {"retryLimit": 5} changes only the
			// limit and keeps the two timings.
			this.configRetryLimit = config.optInt("retryLimit", this.configRetryLimit);
			this.configTimeBeforeCancel = config.optInt("timeBeforeCancel", this.configTimeBeforeCancel);
			this.configTimeBeforeRetry = config.optInt("timeBeforeRetry", this.configTimeBeforeRetry);

			Log.d(TAG, "Config update configRetryLimit: " + String.valueOf(configRetryLimit));
			Log.d(TAG, "Config update configTimeBeforeCancel: " + String.valueOf(configTimeBeforeCancel));
			Log.d(TAG, "Config update configTimeBeforeRetry: " + String.valueOf(configTimeBeforeRetry));
			callbackContext.success("true");
			return true;
		} else if (action.equals("init")) {
			// Kept open: emitEventCallback sends with keepCallback, so this one callback receives
			// every later event.
			this.eventCallback = callbackContext;
			return true;
		}

		return false;
	}

	private void write(String instructionSet) {
		// Cleared first so an earlier STOP or failure does not abort the command now starting;
		// only the RESET; branch sets it again, through stop(), before writing.
		this.resetMachine = false;
		
		if (instructionSet.equals("RESET;")) {
			Log.d(TAG, "Write RESET;");
			this.stop();
			this.send(instructionSet);
		} else if (instructionSet.equals("STOP;")) {
			this.stop();

		} else if (instructionSet.startsWith(";:H") || instructionSet.startsWith("KAIZEN;")) {
			Log.d(TAG, "Write instructions");
			this.retryCount = 0;
			this.cutCommand = instructionSet;
			cut(this.cutCommand);
		} else {
			this.send(instructionSet);
		}

	}

	/* Stop all processes and reset machine so next instruction can be written. */
	private void stop() {
		Log.d(TAG, "STOP Write thread");
		this.isSendingInstructions = false;
		this.resetMachine = true;
	}

	/* Called if the machine fails to properly receive the data. */
	private void retryCut() {
		// Runs on the cut thread that timed out, which is captured as retrying. With
		// configRetryLimit 2, retries 1 and 2 resend the payload and the third timeout ends with
		// RETRY_CUT_ERROR, so there are at most three attempts.
		this.retryCount++;
		Log.d(TAG, "RETRY Cut: " + String.valueOf(this.retryCount));

		emitCallback(null, "RETRY_CUT");
		final Thread retrying = Thread.currentThread();

		if (this.retryCount > this.configRetryLimit) {
			Log.d(TAG, "RETRY Cut: " + String.valueOf(this.retryCount));

			this.stop();
			emitCallback(false, "RETRY_CUT_ERROR");
		} else {

			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(configTimeBeforeRetry);
						// If a newer cut started during the sleep, it has replaced cutThread, so
						// this retry is dropped instead of being sent over it.
						if (cutThread == retrying) {
							TenethPlugin.this.cut(TenethPlugin.this.cutCommand);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						emitCallback(false, "RETRY_CUT_ERROR");
						stop();
					}

					Log.d(TAG, "RETRY Cut post-sleep");
				}
			};

			thread.start();
		}

	}

	/* Send the cut command to write in bulk to the serial port. */
	private void cut(String instructionSet) {
		// Read before cutThread is replaced below, so the new thread can join the one it
		// supersedes.
		final Thread previous = cutThread;

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// The cut before this one stops on seeing this thread; its flags are reset first.
					if (previous != null) {
						previous.join();
					}
					isRecvAllOk = false;
					isRecvFail = false;
					isRecvOk = true;
					isSendingInstructions = true;

					// For a 10-character instruction set the payload is "NOCTX;DSZ:10;" followed
					// by those characters; the size counts the instruction set only, not the
					// header.
					String payload = "NOCTX;";
					payload += "DSZ:" + String.valueOf(instructionSet.length()) + ";";
					payload += instructionSet;

					InputStream in = new ByteArrayInputStream(payload.getBytes());
					byte[] messageChunk = new byte[800];
					int totalRead = 0;
					int read = 0;
					while (!resetMachine && cutThread == this) {

						Log.d(TAG, "SEND Instruction set: " + String.valueOf(totalRead));
						Log.d(TAG, "RECV AllOk: " + String.valueOf(isRecvAllOk));
						Log.d(TAG, "RECV Fail: " + String.valueOf(isRecvFail));

						if (isRecvAllOk) {
							break;
						}

						if (isRecvFail) {
							break;
						}

						// One chunk of up to 800 bytes per acknowledgement. Once the payload is
						// used up, read returns -1, so nothing more is sent, and each "R;" only
						// restarts the timer while the loop waits for "OK;".
						if (isRecvOk) {
							Log.d(TAG, "RECV Ok");
							read = in.read(messageChunk);
							totalRead += read;

							if (read > 0) {
								sendByte(messageChunk, 0, read);
							}

							isRecvOk = false;
							lastWritten = new Date();
						}

						Date created = new Date();
						// Milliseconds since the last chunk. With the default 1200 and polling
						// every 50 ms, a chunk unacknowledged for over 1.2 s triggers retryCut and
						// ends this thread.
						long diff = created.getTime() - lastWritten.getTime();
						Log.d(TAG, "Date Diff: " + String.valueOf(diff));
						if (diff > configTimeBeforeCancel) {
							retryCut();
							break;
						}

						Thread.sleep(50);
					}

					in.close();
					isRecvAllOk = false;
					isRecvFail = false;
					isRecvOk = true;
				} catch (Exception e) {
					Log.d(TAG, "WRITE EXCEPTION");
					e.printStackTrace();
					stop();
					emitCallback(false, "FAIL;");
				}
			}
		};
		cutThread = thread;
		thread.start();
	}

	public void sendByte(byte[] bFunction, int offset, int length) {

		try {
			// Without an open port the chunk is dropped. Write errors are only logged, so the cut
			// loop notices them only through its timeout.
			if (mOutputStream != null) {
				mOutputStream.write(bFunction, offset, length);
				mOutputStream.flush();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void send(String instructionSet) {
		try {
			instructionSet = instructionSet.replace(" ", "");
			byte[] bFunction = instructionSet.getBytes("gbk");
			mOutputStream.write(bFunction);
			mOutputStream.flush();

		} catch (IOException e) {
			e.printStackTrace();
			emitCallback(false, "FAIL;");
		}
	}

	public void emitCallback(final Boolean callbackType, final String message) {
		Log.d(TAG, "EMIT callbackType: " + callbackType);
		Log.d(TAG, "EMIT message: " + message);
		// Runs on Cordova's thread pool instead of the reader or cut thread. A null type only
		// emits the event, true sends a success and false an error to the write callback, and the
		// message always reaches the event listener too.
		TenethPlugin.this.cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				if (callbackType != null) {
					if (callbackType) {
						TenethPlugin.this.callback.success(message);
					} else {
						TenethPlugin.this.callback.error(message);
					}
				}

				TenethPlugin.this.emitEventCallback(message);
			}
		});
	}

	public void emitEventCallback(String message) {

		PluginResult result = new PluginResult(PluginResult.Status.OK, message);
		result.setKeepCallback(true);
		eventCallback.sendPluginResult(result);
	}

	private class ReadThread extends Thread {
		@Override
		public void run() {
			// During a cut each reply is taken up to its ";": one split over two reads waits for its
			// rest, and replies joined in one read are handled one after another.
			super.run();
			String pending = "";
			while (!isInterrupted()) {
				int size;
				if (mInputStream == null) {
					continue;
				}

				byte[] buffer = new byte[512];
				try {
					size = mInputStream.read(buffer);
				} catch (IOException e) {
					size = 0;
					e.printStackTrace();
				}

				if (size > 0) {
					try {
						String readString = new String(buffer, 0, size);
						pending += new String(readString.getBytes(), "gbk");
						while (!pending.isEmpty()) {
							// During a cut, a reply with no ";" yet waits for more input: pending
							// "R;R;O" yields "R;" twice and keeps "O". Outside a cut, all pending
							// text is taken as one reply.
							int end = pending.indexOf(';') + 1;
							if (end == 0 && isSendingInstructions) {
								break;
							}
							// Store read string in a global variable to print
							// easily in Console
							receiveString = isSendingInstructions ? pending.substring(0, end) : pending;
							pending = pending.substring(receiveString.length());
							Log.d(TAG, "READ THREAD: " + TenethPlugin.this.receiveString);

							// Replies are matched exactly. "OK;" outside a cut only emits
							// cut-complete, and any unrecognised text goes to the write callback
							// as a success.
							if (receiveString.equals("FAIL;")) {
								isRecvFail = true;
								emitCallback(false, receiveString);
							} else if (receiveString.equals("R;")) {
								isRecvOk = true;
								emitCallback(null, "instructions-progress");
							} else if (receiveString.equals("OK;")) {
								if (isSendingInstructions) {
									// Indicate that entire instruction set has been
									// written.
									isSendingInstructions = false;
									isRecvAllOk = true;
									emitCallback(true, "instructions-complete");
								} else {
									emitCallback(null, "cut-complete");
								}
							} else if (receiveString != null) {
								emitCallback(true, receiveString);
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				try {

					// Polls every 50 ms; an interrupt, which onDestroy sends, is kept so the loop ends.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					interrupt();
				}
			}
		}
	}
}
