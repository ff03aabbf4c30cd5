package org.apache.cordova.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Xml;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/**
 * The real Cordova host, loaded with the plug-ins that plugin.xml registers, called over the
 * bridge as cordova.js calls it. Results come back as "S01 sOK": the bridge's flags and status
 * (S or F, keepCallback, status), then the encoded payload.
 */
final class CordovaHost {
    final CordovaWebViewImpl webView;
    private final ExposedJsApi js;
    private final int secret;
    private final List<String> messages = new ArrayList<>();
    private int callbackNumber;

    CordovaHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A Cordova 10 app targets API 30.
        app.getApplicationInfo().targetSdkVersion = 30;
        // Built directly, the activity has no base context, so getApplicationContext is overridden
        // to give the application the plug-ins need.
        AppCompatActivity activity = new AppCompatActivity() {
            @Override
            public Context getApplicationContext() {
                return app;
            }
        };
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative to the working directory, so tests must run from the folder that
        // holds plugin.xml.
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);
        // Empty preferences leave every setting at its default.
        CordovaPreferences preferences = new CordovaPreferences();
        CordovaWebViewEngine engine = CordovaWebViewImpl.createEngine(app, preferences);
        webView = new CordovaWebViewImpl(engine);
        webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), preferences);
        // _cordovaNative is the object the engine adds to the WebView. Calling it does what
        // cordova.js would do.
        js = (ExposedJsApi) shadowOf((WebView) webView.getView()).getJavascriptInterface("_cordovaNative");
        // The bridge is a private field of the engine, so it is reached by reflection.
        CordovaBridge bridge = ReflectionHelpers.getField(engine, "bridge");
        // Answering gap_init hands out the secret that exec and retrieveJsMessages require on
        // every call.
        secret = Integer.parseInt(bridge.promptOnJsPrompt("https://localhost/", "", "gap_init:0"));
    }

    /** Calls SERVICE.ACTION with the arguments and gives the call's callback id. */
    String exec(String service, String action, Object... args) throws Exception {
        // The counter is shared by all services, so ids are unique per host. For example, a first
        // USBSerial call gets USBSerial1 and a later TenethPlugin call gets TenethPlugin2.
        String callbackId = service + (++callbackNumber);
        // exec can return results at once; they are kept for next.
        decode(js.exec(secret, service, action, callbackId, new JSONArray(args).toString()));
        return callbackId;
    }

    /** The next result for the callback id, waiting up to five seconds; null if none came. */
    String next(String callbackId) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        do {
            for (int i = 0; i < messages.size(); i++) {
                String message = messages.get(i);
                // A message is four status characters, the id, a space, then the payload: "S01
                // TenethPlugin3 sOK" becomes "S01 sOK". The space keeps id 1 from matching id 12.
                if (message.startsWith(callbackId + " ", 4)) {
                    messages.remove(i);
                    return message.substring(0, 4) + message.substring(5 + callbackId.length());
                }
            }
            // Runs work posted to the main looper, such as results sent from the UI thread, before
            // polling again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            // This polls the bridge queue as cordova.js does.
            decode(js.retrieveJsMessages(secret, false));
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Splits the bridge's "LENGTH MESSAGE" batch into messages. */
    private void decode(String batch) {
        int at = 0;
        // batch may be null when nothing is queued. Parsing stops at '*', so nothing after it is
        // read as a message.
        while (batch != null && at < batch.length() && batch.charAt(at) != '*') {
            int space = batch.indexOf(' ', at);
            int length = Integer.parseInt(batch.substring(at, space));
            // Messages follow each other with no separator: "3 abc2 de" gives "abc" and "de".
            // Lengths count chars.
            messages.add(batch.substring(space + 1, space + 1 + length));
            at = space + 1 + length;
        }
    }
}
