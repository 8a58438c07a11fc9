/*
 * Checks that PluginLogger posts a signed record to the local LogServer only when a key and
 * non-empty data are given, and that byteArrayToHex pads bytes to two lowercase digits.
 */
package org.cocos2dx.plugin;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import logserver.LogServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginLoggerTest {
    @Test
    public void sendLoggerPostsSignedRecordsOnlyWhenSetUp() throws Exception {
        LogServer server = new LogServer("shared-key");
        try {
            PluginLogger.setUserInfo("user7", "sess9");
            PluginLogger.setCryptoInfo(server.url(), null);
            // Sent with a null key, so no record may reach the server.
            PluginLogger.sendLogger("no key");
            PluginLogger.setCryptoInfo(server.url(), "shared-key");
            // Empty data must produce no record either.
            PluginLogger.sendLogger("");
            // Expected to arrive as "stage|1 score 99", so the colon, comma, arrow and quotes are
            // rewritten before signing.
            PluginLogger.sendLogger("stage:1,score->\"99\"");
            PluginLogger.sendLogger("quit");

            Map<String, JSONObject> byData = new HashMap<>();
            // Arrival order is not assumed, so the two expected records are keyed by their data,
            // each waited for up to ten seconds.
            for (int i = 0; i < 2; i++) {
                JSONObject record = server.records.poll(10, SECONDS);
                byData.put(record.getString("data"), record);
            }
            // A third record within a second would mean the null-key or empty-data call was sent.
            assertNull(server.records.poll(1, SECONDS));
            for (String data : new String[] { "stage|1 score 99", "quit" }) {
                JSONObject record = byData.get(data);
                assertTrue(record.getBoolean("signatureHolds"));
                assertEquals(999, record.getInt("code"));
                assertEquals("user7", record.getString("userid"));
                assertEquals("sess9", record.getString("sessid"));
                assertEquals("1", record.getString("kind"));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void byteArrayToHexPadsEachByteToTwoDigits() {
        assertEquals("0aff00", PluginLogger.byteArrayToHex(new byte[] { 0x0a, (byte) 0xff, 0 }));
        // An empty array gives null rather than an empty string.
        assertNull(PluginLogger.byteArrayToHex(new byte[0]));
    }
}
