/*
 * Bridges a Cordova web view to the serial-port SDK: execute maps each action name to an SDK call
 * and gives that call a listener that turns the outcome into a success or error on the JavaScript
 * callback. The "init" action must come first: it keeps its callback as a long-lived event channel
 * and sets isAvailable from whether SDK init threw. Query results come back as text, set commands
 * reply "true", and error codes are sent as their decimal text. Cut progress goes out on the event
 * channel with the callback kept open, while completion and errors go to the write call's own
 * callback.
 */
package org.apache.cordova.plugin;

import android.util.Log;

import com.quatavel.hsznserialport.CutListener;
import com.quatavel.hsznserialport.ISerialPortDefaultResultCallBack;
import com.quatavel.hsznserialport.ISerialPortValueResultCallBack;
import com.quatavel.hsznserialport.SerialPortSDK;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class MyCutPlugin extends CordovaPlugin {
  private static final String TAG = "DDF_MYCUT_PLUGIN";
  private CordovaInterface cordova;
  /**
   * Passed to SerialPortSDK.init together with the value 5000.
   */
  private String PASSWORD = "YOUR_SDK_PASSWORD";
  private CallbackContext callback;
  /**
   * Set only by the init action and read by emitEventCallback for cut progress, so init must run
   * before a write reports progress.
   */
  private CallbackContext eventCallback;
  /**
   * Stays false until an init call returns without throwing, and is reset to false when one
   * throws.
   */
  private boolean isAvailable = false;

  @Override
  public void onDestroy() {
    Log.d(TAG, "Destroyed");
    super.onDestroy();
  }

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    Log.d(TAG, "Initialized");
    this.cordova = cordova;
    super.initialize(cordova, webView);
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    // The init callback gets no reply here, which leaves it open for later progress events;
    // execute returns true even when SDK init fails.
    if (action.equals("init")) {
      this.eventCallback = callbackContext;

      try {
        Log.d(TAG, "INIT START");
        // Any exception from init is caught below, so a failure shows only through isAvailable.
        SerialPortSDK.init(this.PASSWORD, 5000);
        this.isAvailable = true;
      } catch (Exception e) {
        Log.d(TAG, "INIT FAIL");
        e.printStackTrace();
        this.isAvailable = false;
      }
      return true;
    }

    if (action.equals("available")) {
      // The flag is sent as the text "true" or "false", not as a JSON boolean.
      callbackContext.success(Boolean.toString(this.isAvailable));
      return true;
    } else if (action.equals("write")) {
      String cmd = args.getString(0);
      this.write(cmd, callbackContext);
      return true;
    } else if (action.equals("getVersion")) {
      this.getVersion(callbackContext);
      return true;
    } else if (action.equals("testMachine")) {
      this.testMachine(callbackContext);
      return true;
    } else if (action.equals("getPressure")) {
      this.getPressure(callbackContext);
      return true;
    } else if (action.equals("setPressure")) {
      // Pressure arrives as a string argument; a non-numeric value makes parseInt throw
      // NumberFormatException out of execute.
      int pressure = Integer.parseInt(args.getString(0));
      this.setPressure(pressure, callbackContext);
      return true;
    } else if (action.equals("getSpeed")) {
      this.getSpeed(callbackContext);
      return true;
    } else if (action.equals("setSpeed")) {
      int speed = Integer.parseInt(args.getString(0));
      this.setSpeed(speed, callbackContext);
      return true;
    }
    // Returning false tells Cordova that the action name is not handled by this plugin.
    return false;
  }

  private void getVersion(final CallbackContext callbackContext) {
    Log.d(TAG, "GET VERSION");
    ISerialPortValueResultCallBack cb = this.serialPortStringResultCallback(callbackContext);
    // The version query uses the String listener, while the pressure and speed queries use the
    // Integer one.
    SerialPortSDK.getInstance().queryMachineVersion(cb);
  }

  private void testMachine(final CallbackContext callbackContext) {
    Log.d(TAG, "TEST MACHINE");
    ISerialPortDefaultResultCallBack cb = serialPortDefaultResultCallback(callbackContext);
    SerialPortSDK.getInstance().testMachine(cb);
  }

  private void getPressure(final CallbackContext callbackContext) {
    Log.d(TAG, "GET PRESSURE");
    ISerialPortValueResultCallBack cb = serialPortIntResultCallback(callbackContext);
    SerialPortSDK.getInstance().queryMachinePressure(cb);
  }

  private void setPressure(final int pressure, final CallbackContext callbackContext) {
    Log.d(TAG, "SET PRESSURE");
    ISerialPortDefaultResultCallBack cb = serialPortDefaultResultCallback(callbackContext);
    SerialPortSDK.getInstance().setMachinePressure(pressure, cb);
  }

  private void getSpeed(final CallbackContext callbackContext) {
    Log.d(TAG, "GET SPEED");
    ISerialPortValueResultCallBack cb = serialPortIntResultCallback(callbackContext);
    SerialPortSDK.getInstance().queryMachineSpeed(cb);
  }

  private void setSpeed(final int speed, final CallbackContext callbackContext) {
    Log.d(TAG, "SET SPEED");
    ISerialPortDefaultResultCallBack cb = serialPortDefaultResultCallback(callbackContext);
    SerialPortSDK.getInstance().setMachineSpeed(speed, cb);
  }


  /**
   * Builds a listener for replies whose result is a String; onSuccessful casts the result, so a
   * non-String result throws ClassCastException.
   */
  private ISerialPortValueResultCallBack serialPortStringResultCallback(final CallbackContext callbackContext) {
    return new ISerialPortValueResultCallBack() {
      @Override
      public void onSuccessful(Object result) {
        Log.d(TAG, "SUCESSS");
        String message = (String) result;
        callbackContext.success(message);
      }

      @Override
      public void onError(String message) {
        Log.d(TAG, "ON ERROR STRING: " + message);
        callbackContext.error(message);
      }

      @Override
      public void onError(int code) {
        Log.d(TAG, "ON ERROR INT:");
        Log.d(TAG, String.valueOf(code));
        // Both error overloads reach JavaScript as text; for example code 3 arrives as "3".
        callbackContext.error(String.valueOf(code));
      }
    };
  }

  /**
   * Works like the String listener but casts the result to Integer and sends its decimal text, for
   * example 42 becomes "42".
   */
  private ISerialPortValueResultCallBack serialPortIntResultCallback(final CallbackContext callbackContext) {
    return new ISerialPortValueResultCallBack() {
      @Override
      public void onSuccessful(Object result) {
        Log.d(TAG, "SUCESSS");
        Integer value = (Integer) result;
        Log.d(TAG, value.toString());
        callbackContext.success(value.toString());
      }

      @Override
      public void onError(String message) {
        Log.d(TAG, "ON ERROR STRING: " + message);
        callbackContext.error(message);
      }

      @Override
      public void onError(int code) {
        Log.d(TAG, "ON ERROR INT:");
        Log.d(TAG, String.valueOf(code));
        callbackContext.error(String.valueOf(code));
      }
    };
  }

  /**
   * Used for commands that return no value: a success always sends the text "true".
   */
  private ISerialPortDefaultResultCallBack serialPortDefaultResultCallback(final CallbackContext callbackContext) {
    return new ISerialPortDefaultResultCallBack() {
      @Override
      public void onSuccessful() {
        Log.d(TAG, "SUCESSS");
        callbackContext.success("true");
      }

      @Override
      public void onError(String message) {
        Log.d(TAG, "ON ERROR STRING: " + message);
        callbackContext.error(message);
      }

      @Override
      public void onError(int code) {
        Log.d(TAG, "ON ERROR INT:");
        Log.d(TAG, String.valueOf(code));
        callbackContext.error(String.valueOf(code));
      }
    };
  }

  /**
   * The listener answers on this call's callbackContext once for completion or error, while each
   * progress value goes to the separate init callback.
   */
  private void write(final String cmd, final CallbackContext callbackContext) {
    Log.d(TAG, "CUT");
    CutListener cutListener = new CutListener() {
      @Override
      public void onComplete() {
        Log.d(TAG, "CUT COMPLETE");
        callbackContext.success("true");
      }

      @Override
      public void onProgress(int progress) {
        String output = String.valueOf(progress);
        Log.d(TAG, "CUT PROGRESS: " + output);
        emitEventCallback("cut-progress:" + output);
      }

      @Override
      public void onError(String message) {
        Log.d(TAG, "CUT ERROR: " + message);
        callbackContext.error(message);
      }

      @Override
      public void onError(int code) {
        String output = String.valueOf(code);
        Log.d(TAG, "CUT ERROR INT: " + output);
        callbackContext.error(output);
      }
    };
    // The command text goes to sendDefault with an empty string as its second argument.
    SerialPortSDK.getInstance().sendDefault(cmd, "", cutListener);
  }

  /**
   * Keeping the callback lets the one init callback receive many results; each message carries a
   * prefix, so progress 40 arrives as "cut-progress:40".
   */
  private void emitEventCallback(String message) {
    PluginResult result = new PluginResult(PluginResult.Status.OK, message);
    result.setKeepCallback(true);
    this.eventCallback.sendPluginResult(result);
  }
}
