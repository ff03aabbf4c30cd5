/*
 * Gives JavaScript access to USB devices through Android's UsbManager: "list" describes attached
 * devices, "write" sends text to the OUT endpoints of one interface, and "read" takes one bulk
 * transfer from its IN endpoints. When the device lacks permission, a write asks the user first.
 * The registered receiver then finishes that write, using the request's intent extras and the
 * callback saved in the callback field. The same receiver forwards attach and detach events to the
 * persistent "init" callback.
 */
package org.apache.cordova.plugin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class USBSerial extends CordovaPlugin {
	private CallbackContext callback;
	private CallbackContext eventCallback;
	private static final String TAG = "USB_SERIAL_PLUGIN";
	private static final String USB_DEVICE_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
	private static final String USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
	/**
	 * The permission result arrives as a broadcast with this action, and it is in the receiver's
	 * filter so the PendingIntent built in write comes back here.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	@Override
	public void onDestroy() {
		Log.d(TAG, "Destroyed");
		super.onDestroy();
		// Pairs with the registration in initialize on the same application context.
		cordova.getActivity().getApplicationContext().unregisterReceiver(usbReceiver);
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

		super.initialize(cordova, webView);
		IntentFilter filter = new IntentFilter();
		filter.addAction(USB_DEVICE_ATTACHED);
		filter.addAction(USB_DEVICE_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Not exported: only the system and this app's own permission PendingIntent reach it.
			cordova.getActivity().getApplicationContext().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			cordova.getActivity().getApplicationContext().registerReceiver(usbReceiver, filter);
		}
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		if (action.equals("write")) {
			// Arguments are positional: device name as given by "list", interface index, endpoint
			// index, then the text.
			String device = data.getString(0);
			int interfaceIndex = data.getInt(1);
			int endpoint = data.getInt(2);
			String printData = data.getString(3);
			write(device, printData, interfaceIndex, endpoint, callbackContext);
			return true;
		} else if (action.equals("read")) {
			// For "read": device name, interface index and the largest number of bytes to accept.
			String deviceName =data.getString(0);
			int interfaceIndex = data.getInt(1);
			int length =data.getInt(2);
			read(deviceName,interfaceIndex,length,callbackContext);
			return true;
		}

		if (action.equals("list")) {
			list(callbackContext);
			return true;
		} else if (action.equals("init")) {
			this.eventCallback = callbackContext;
			return true;
		}
		
		return false;
	}

	private void list(CallbackContext callbackContext) {
		try {
			JSONArray deviceList = new JSONArray();
			// Keyed by device name. Each entry gives name, productId, vendorId and serial, and any
			// exception turns the whole call into one error.
			HashMap<String, UsbDevice> connectedDevices = ((UsbManager) cordova.getActivity().getApplicationContext().getSystemService(Context.USB_SERVICE)).getDeviceList();
			Iterator<UsbDevice> iterator = connectedDevices.values().iterator();
			while (iterator.hasNext()) {
				UsbDevice device = iterator.next();
				JSONObject usbDeviceInfo = new JSONObject();

				usbDeviceInfo.put("name", device.getDeviceName());
				usbDeviceInfo.put("productId", device.getProductId());
				usbDeviceInfo.put("vendorId", device.getVendorId());
				usbDeviceInfo.put("serial", device.getSerialNumber());
				deviceList.put(usbDeviceInfo);
			}
			callbackContext.success(deviceList);
		} catch (Exception e) {
			callbackContext.error("Java Error: " + e.getMessage());
		}
	}

	private void write(final String deviceName, final String message, final int interfaceIndex, final int endpoint,
			final CallbackContext callbackContext) {
		final Context context = cordova.getActivity().getApplicationContext();
		// The lookup and transfer run on Cordova's thread pool, so execute returns at once and the
		// result arrives later through callbackContext.
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				if ("".equals(message)) {
					callbackContext.error("Expected one non-empty string argument.");
					return;
				}

				UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
				HashMap<String, UsbDevice> connectedDevices = manager.getDeviceList();
				// Null when the device is gone or the name is not a key of the current device
				// list.
				UsbDevice usbDevice = connectedDevices.get(deviceName);
				if (usbDevice == null) {
					callbackContext.error("The requested device is unavailable");
					return;
				}
				if (manager.hasPermission(usbDevice)) {
					Log.d(TAG, "HAS PERMISSION, PROCEED");
					try {
						connectAndWrite(usbDevice, message, interfaceIndex, endpoint);
						callbackContext.success("OK");
					} catch (Exception e) {
						callbackContext.error("Unable to write B: " + e.getMessage());
					}

				} else {
					Log.d(TAG, "REQUIRES PERMISSION");
					// The write's arguments travel in the intent so the receiver can finish the
					// write. With FLAG_UPDATE_CURRENT a newer request replaces these extras, just
					// as callback keeps only the latest caller.
					Intent intent = new Intent(ACTION_USB_PERMISSION);
					intent.putExtra("message", message);
					intent.putExtra("interfaceId", interfaceIndex);
					intent.putExtra("endpointId", endpoint);
					callback = callbackContext;

					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					manager.requestPermission(usbDevice, pendingIntent);
				}
			}
		});
	}

	private void connectAndWrite(UsbDevice usbDevice, String message, int interfaceIndex, int endPointIndex) throws Exception {
		Log.d(TAG, "CONNECT AND WRITE");

		UsbManager manager = (UsbManager) cordova.getActivity().getApplicationContext().getSystemService(Context.USB_SERVICE);
		UsbDeviceConnection usbConnection = manager.openDevice(usbDevice);

		UsbInterface printerInterface = usbDevice.getInterface(interfaceIndex);
		int endPointCount = printerInterface.getEndpointCount();

		// Passing true for force lets Android detach a kernel driver that holds the interface.
		usbConnection.claimInterface(printerInterface, true);

		// Every OUT endpoint of the interface receives the whole message.
		for (int i = 0; i < endPointCount; i++) {
			UsbEndpoint endpoint = printerInterface.getEndpoint(i);
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				// Each line keeps its line break, so the batches together send the message unchanged.
				String[] parts = message.split("(?<=\\n)");
				String lineCut = "";

				// Lines are sent in batches: the first line alone, then every 8 lines and the remainder
				for (int j = 0; j < parts.length; j++) {
					String line = parts[j];
					lineCut = lineCut + line;

					if (j % 8 == 0 || j == parts.length - 1) {

						// Bytes use the platform default charset. A short transfer, or -1 on
						// failure or after the 5000 ms timeout, releases the interface, closes the
						// connection and throws, and the caller reports that as an error.
						byte[] messageBytes = lineCut.getBytes();
						int sent = usbConnection.bulkTransfer(endpoint, messageBytes, messageBytes.length, 5000);
						lineCut = "";

						if (messageBytes.length != sent) {
							usbConnection.releaseInterface(printerInterface);
							usbConnection.close();
							throw new Exception("Failed to write");
						}
					}
				}
			}
		}

		usbConnection.releaseInterface(printerInterface);
		usbConnection.close();
	}
	
	/**
	 * Runs on the thread that called execute and, unlike write, asks for no permission.
	 */
	private void read(String deviceName, int interfaceId, int maxLength, CallbackContext callbackContext) {
		
		UsbManager manager = (UsbManager) cordova.getActivity().getApplicationContext().getSystemService(Context.USB_SERVICE);
		UsbDevice usbDevice = manager.getDeviceList().get(deviceName);
		if (usbDevice == null) {
			callbackContext.error("The requested device is unavailable");
			return;
		}
		UsbDeviceConnection usbConnection = manager.openDevice(usbDevice);
		if (usbConnection == null) {
			callbackContext.error("Unable to open the device");
			return;
		}
		UsbInterface printerInterface = usbDevice.getInterface(interfaceId);
		int endPointCount = printerInterface.getEndpointCount();

		usbConnection.claimInterface(printerInterface, true);
		
		// Each IN endpoint gets one bulk read of up to maxLength bytes with a 5000 ms timeout,
		// decoded with the default charset. An exception reports "Failed" and skips the remaining
		// endpoints; the interface is released after the loop.
		for(int i=0;i<endPointCount;i++) {
			try {
				UsbEndpoint endpoint = printerInterface.getEndpoint(i);
				if(endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					byte[] buffer = new byte[maxLength];
					int received = usbConnection.bulkTransfer(endpoint, buffer, maxLength, 5000);
					if (received > 0) {
						callbackContext.success(new String(buffer, 0, received));
					} else {
						callbackContext.error("No response");
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "Failure:" + e.getMessage());
				callbackContext.error("Failed");
				break;
			}
		}
		
		usbConnection.releaseInterface(printerInterface);
		usbConnection.close();

	}

	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				Log.d(TAG, "USBPERMISSIONGRANTED");
				synchronized (this) {
					// Interface and endpoint fall back to 0 when the extras are missing, and the
					// outcome goes to the callback saved when permission was requested. A denied
					// request, or a broadcast without a device, reports "Permission denied".
					UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					boolean usbHasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
					String message = intent.getStringExtra("message");
					int interfaceIndex = intent.getIntExtra("interfaceId", 0);
					int endPoint = intent.getIntExtra("endpointId", 0);

					if (usbHasPermission && usbDevice != null) {
						try {
							connectAndWrite(usbDevice, message, interfaceIndex, endPoint);
							callback.success("OK");
						} catch (Exception e) {
							callback.error("Unable to write A: " + e.getMessage());
						}
					} else {
						callback.error("Permission denied");
					}
				}
			}

			// Events before "init" are dropped: eventCallback is null until then.
			if (USB_DEVICE_ATTACHED.equals(action) && eventCallback != null) {
				// keepCallback keeps the "init" callback open for later events.
				PluginResult result = new PluginResult(PluginResult.Status.OK, "usb-device-attached");
				result.setKeepCallback(true);
				eventCallback.sendPluginResult(result);
			}

			if (USB_DEVICE_DETACHED.equals(action) && eventCallback != null) {
				PluginResult result = new PluginResult(PluginResult.Status.OK, "usb-device-detached");
				result.setKeepCallback(true);
				eventCallback.sendPluginResult(result);
			}
		}
	};

	/**
	 * Cuts text into consecutive pieces of size characters. size must be positive, because zero
	 * divides by zero in the capacity calculation.
	 */
	public ArrayList<String> splitEqually(String text, int size) {
		// Give the list the right capacity to start with.
		ArrayList<String> ret = new ArrayList<String>((text.length() + size - 1) / size);

		// The last piece takes what is left: 10 characters with size 4 give capacity (10+3)/4 = 3
		// and pieces of 4, 4 and 2 characters. Empty text gives an empty list.
		for (int start = 0; start < text.length(); start += size) {
			ret.add(text.substring(start, Math.min(text.length(), start + size)));
		}

		return ret;
	}
}
