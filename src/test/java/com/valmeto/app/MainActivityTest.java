/*
 * Starting MainActivity through WebApp must give the bridge a WebView and register the Intent and
 * VideoPlayer plugins under those IDs, each backed by its own class.
 */
package com.valmeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsBridgeAndBothPlugins() {
        WebApp app = new WebApp();

        assertNotNull(app.bridge.getWebView());
        assertEquals(IntentPlugin.class, app.bridge.getPlugin("Intent").getInstance().getClass());
        assertEquals(VideoPlayer.class, app.bridge.getPlugin("VideoPlayer").getInstance().getClass());
    }
}
