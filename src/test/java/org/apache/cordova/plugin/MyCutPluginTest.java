/*
 * Loads MyCutPlugin in the Cordova host with nothing usable at its SDK's port, so only the failure
 * paths are checked: after init, available reports false, and every SDK-backed action listed ends
 * in an error result.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyCutPluginTest {
    private CordovaHost host;

    @Before
    public void startHost() throws Exception {
        host = new CordovaHost();
    }

    @After
    public void stopHost() {
        host.webView.handleDestroy();
    }

    @Test
    public void availableIsFalseAfterInitWhileTheSdkCannotOpenItsPort() throws Exception {
        host.exec("MyCutPlugin", "init");
        assertEquals("S01 sfalse", host.next(host.exec("MyCutPlugin", "available")));
    }

    @Test
    public void sdkActionsEndInTheSdkError() throws Exception {
        host.exec("MyCutPlugin", "init");
        // F09 is a failure with status 9 and no keepCallback; each call only has to fail, whatever
        // its message.
        String[][] calls = {{"write", ";:H"}, {"getVersion"}, {"testMachine"}, {"getPressure"},
                {"setPressure", "3"}, {"getSpeed"}, {"setSpeed", "2"}};
        for (String[] call : calls) {
            // Drops the action name so the rest become the JSON arguments; an action with none
            // sends an empty array.
            Object[] args = Arrays.copyOfRange(call, 1, call.length);
            String result = host.next(host.exec("MyCutPlugin", call[0], args));
            assertTrue(call[0] + ": " + result, result.startsWith("F09 s"));
        }
    }
}
