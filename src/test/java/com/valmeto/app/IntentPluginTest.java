/*
 * Exercises the Intent plugin through the bridge. Each test registers fake installed activities,
 * with intent filters, in Robolectric's package manager, then posts a plugin call through WebApp.
 * It then checks the JSON answer and the intent the shadow application recorded as started.
 * install builds the filter the plugin's intent must match, install1DM and installPlayer fix its
 * shape for the two kinds of app, and the assert helpers pop started intents in order. Because
 * setUp turns on activity checking, an intent that no registered filter matches makes
 * startActivity throw instead of succeeding silently.
 */
package com.valmeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class IntentPluginTest {
    private static final String URL = "http://media.example/movie/index.m3u8";
    private static final String NOT_INSTALLED = "این برنامه بر روی دستگاه شما نصب نیست";
    private static final String HLS = "application/x-mpegURL";
    /**
     * Download calls carry url and filename; PLAY has only url, so passing it to a download method
     * leaves the filename out.
     */
    private static final String DOWNLOAD = "{\"url\":\"" + URL + "\",\"filename\":\"movie.mp4\"}";
    private static final String PLAY = "{\"url\":\"" + URL + "\"}";
    private static final String ONE_DM = "idm.internet.download.manager";

    private WebApp app;
    private ShadowApplication host;

    @Before
    public void setUp() {
        app = new WebApp();
        Application application = RuntimeEnvironment.getApplication();
        host = shadowOf(application);
        // startActivity now throws unless the target is installed, as on a device.
        host.checkActivities(true);
    }

    /** Installs an app whose activity answers the action, for http URLs (of the type, if any) when withUrl. */
    private void install(String packageName, String className, String action, boolean withUrl, String type) throws Exception {
        ComponentName component = new ComponentName(packageName, className);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents given to startActivity only match filters that declare the DEFAULT
        // category, so every installed filter gets it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A filter with no scheme matches only intents that carry no data URI; with http plus a
        // type, the intent must carry both the URL and that MIME type.
        if (withUrl) filter.addDataScheme("http");
        if (type != null) filter.addDataType(type);
        ShadowPackageManager packages = shadowOf(app.activity.getPackageManager());
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    private void install1DM(String packageName) throws Exception {
        // Every variant shares the same Downloader class name, so assert1DMLaunched can tell the
        // variants apart only by package.
        install(packageName, ONE_DM + ".Downloader", Intent.ACTION_MAIN, true, null);
    }

    private void installPlayer(String packageName) throws Exception {
        install(packageName, packageName + ".Player", Intent.ACTION_VIEW, true, HLS);
    }

    private static void assertResolved(String answer) {
        // Matching a substring keeps the check independent of the answer's other keys and their
        // order.
        assertTrue(answer, answer.contains("\"success\":true"));
    }

    private static void assertRejected(String answer, String message) {
        assertTrue(answer, answer.contains("\"success\":false") && answer.contains("\"message\":\"" + message + "\""));
    }

    private void assert1DMLaunched(String packageName) {
        Intent intent = host.getNextStartedActivity();
        assertEquals(new ComponentName(packageName, ONE_DM + ".Downloader"), intent.getComponent());
        assertEquals(Uri.parse(URL), intent.getData());
        assertEquals("movie.mp4", intent.getStringExtra("extra_filename"));
    }

    private void assertPlayerLaunched(String packageName) {
        Intent intent = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(URL), intent.getData());
        assertEquals(HLS, intent.getType());
        assertEquals(packageName, intent.getPackage());
        // Comparing the whole flag set means NEW_TASK must be the only flag on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void downloadWithADMHandsUrlAndFilenameToADM() throws Exception {
        // Registered without an http scheme, this filter only matches an intent with no data, so
        // the URL must travel as EXTRA_TEXT rather than as data.
        install("com.dv.adm", "com.dv.adm.AEditor", Intent.ACTION_MAIN, false, null);

        assertResolved(app.call("Intent", "downloadWithADM", DOWNLOAD));

        Intent intent = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertEquals(new ComponentName("com.dv.adm", "com.dv.adm.AEditor"), intent.getComponent());
        assertEquals(URL, intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("movie.mp4", intent.getStringExtra("com.android.extra.filename"));
    }

    @Test
    public void downloadWith1DMHandsUrlAsDataTo1DM() throws Exception {
        install1DM(ONE_DM);
        // Both variants are installed; the assertNull below shows the search stops at the first
        // candidate, the plain package.
        install1DM(ONE_DM + ".adm.lite");

        assertResolved(app.call("Intent", "downloadWith1DM", DOWNLOAD));

        assert1DMLaunched(ONE_DM);
        assertNull("only the first installed one is launched", host.getNextStartedActivity());
    }

    @Test
    public void launchVLCPlayerOpensTheUrlInVLC() throws Exception {
        installPlayer("org.videolan.vlc");

        assertResolved(app.call("Intent", "launchVLCPlayer", PLAY));

        assertPlayerLaunched("org.videolan.vlc");
    }

    @Test
    public void launchMXPlayerPrefersThePaidMXPlayer() throws Exception {
        installPlayer("com.mxtech.videoplayer.pro");
        installPlayer("com.mxtech.videoplayer.ad");

        assertResolved(app.call("Intent", "launchMXPlayer", PLAY));

        assertPlayerLaunched("com.mxtech.videoplayer.pro");
    }

    @Test
    public void launchKMPlayerOpensTheUrlInKMPlayer() throws Exception {
        installPlayer("com.kmplayer");

        assertResolved(app.call("Intent", "launchKMPlayer", PLAY));

        assertPlayerLaunched("com.kmplayer");
    }

    @Test
    public void fallsBackToTheNextInstalledApp() throws Exception {
        // Only the second-choice packages are installed, so each call has to pass over its absent
        // first candidate and use the next one.
        install1DM(ONE_DM + ".adm.lite");
        installPlayer("com.mxtech.videoplayer.ad");

        assertResolved(app.call("Intent", "downloadWith1DM", DOWNLOAD));
        assert1DMLaunched(ONE_DM + ".adm.lite");

        assertResolved(app.call("Intent", "launchMXPlayer", PLAY));
        assertPlayerLaunched("com.mxtech.videoplayer.ad");
    }

    @Test
    public void rejectsMissingArgumentsAndAbsentApps() throws Exception {
        String[] methods = {"downloadWithADM", "downloadWith1DM", "launchVLCPlayer", "launchMXPlayer", "launchKMPlayer"};
        // Each method gets both failures: no url key, and a full argument set while nothing at all
        // is installed.
        for (String method : methods) {
            assertRejected(app.call("Intent", method, "{\"filename\":\"movie.mp4\"}"), "Must provide a URL");
            assertRejected(app.call("Intent", method, DOWNLOAD), NOT_INSTALLED);
        }
        // Nothing is installed here either, yet the answer names the missing filename, so that
        // check comes before the app lookup; across all these rejections no activity may start.
        assertRejected(app.call("Intent", "downloadWithADM", PLAY), "Must provide a FileName");
        assertRejected(app.call("Intent", "downloadWith1DM", PLAY), "Must provide a FileName");
        assertNull(host.getNextStartedActivity());
    }
}
