package com.vivo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.util.AppIdManager;
import com.vivo.analytics.util.EventDbManager;
import com.vivo.security.VivoSecurityCipher;

import org.json.JSONObject;
import org.junit.Test;

/** N1: init and configuration. */
public class InitTest extends AnalyticsTestBase {

    @Test
    public void initReadsTheAppIdCreatesTheDatabasesInitsSecurityAndAppliesTheStoredConfig() throws Exception {
        // the config the server sent on an earlier run, less than a day ago
        EventDbManager.getInstance(app).saveConfig(APP_ID, new JSONObject("{\"stat\":\"200\",\"blackList\":\"00009|078\"}"));
        EventDbManager.getInstance(app).setLastRequestTime(APP_ID, System.currentTimeMillis());

        initSdk();
        assertEquals(APP_ID, AppIdManager.getAppId());
        // the cipher that encrypts the uploads works: the security SDK is initialized
        assertNotNull(new VivoSecurityCipher(app).aesEncryptBinary(new byte[]{1, 2, 3}));

        VivoDataReport.getInstance().onSingleDelayEvent(new SingleEvent("00009|078", "1", "2", null));
        VivoDataReport.getInstance().onSingleDelayEvent(new SingleEvent("00001|078", "1", "2", null));
        waitFor("the databases", () -> storedSingle(APP_ID, "00001|078") != null
                && rows("TraceEvent.db", "trace_event_" + APP_ID).size() == 1
                && rows("SelfDataNew.db", "created_event").size() == 1);
        assertNull("black-listed by the stored config", storedSingle(APP_ID, "00009|078"));
    }
}
