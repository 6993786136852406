/*
 * Drives the VideoPlayer plugin and the player screen it opens. launchExoPlayer posts a plugin
 * call through WebApp, and openLaunched builds VideoPlayerActivity from the intent that call
 * started and waits until the player is ready. play then advances the main and playback loopers
 * together so that timed behaviour can be observed. Assertions read intent extras, player state
 * and tracks, private SubtitleView fields through reflection, focus and visibility, and the
 * JavaScript the bridge last evaluated. Each openLaunched consumes the next started intent, so a
 * test must launch once per screen it opens.
 */
package com.valmeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /**
     * All four keys are present; the rejection test shows that dropping one makes the call fail
     * with a parse error.
     */
    private static final String STYLE = "{\"subtitle_font_size\":28,\"subtitle_text_color\":\"FFFF00\","
            + "\"subtitle_background_color\":1,\"subtitle_margin_bottom\":20}";

    private WebApp app;
    private String subtitles;

    @Before
    public void setUp() {
        app = new WebApp();
        subtitles = "[{\"label\":\"Persian\",\"url\":\"" + media("clip.srt") + "\"}]";
    }

    private String media(String name) {
        // Returns the URL of a resource at the test classpath root; a missing resource makes
        // getResource return null and this line throw NullPointerException.
        return getClass().getResource("/" + name).toString();
    }

    private String launchExoPlayer(String url, String seekTime, String subtitles, String options) throws InterruptedException {
        // seek_time is sent as a JSON string, while subtitles and options are spliced in raw, so
        // callers must pass valid JSON for both.
        return app.call("VideoPlayer", "launchExoPlayer", "{\"title\":\"Movie\",\"url\":\"" + url + "\",\"seek_time\":\""
                + seekTime + "\",\"subtitles\":" + subtitles + ",\"options\":" + options + "}");
    }

    /** Opens the screen with the intent that launchExoPlayer started, and waits until the player is ready. */
    private ActivityController<VideoPlayerActivity> openLaunched() throws InterruptedException {
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        ActivityController<VideoPlayerActivity> screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        Player player = playerView(screen).getPlayer();
        // Loading runs in real time, but the player only turns ready on a later tick of the clock: move
        // the clock in 1 ms steps so that the 15 s progress timer, started in onCreate, hardly shifts.
        for (int wait = 0; wait < 1000 && player.getPlaybackState() != Player.STATE_READY; wait++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        }
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        return screen;
    }

    private static PlayerView playerView(ActivityController<VideoPlayerActivity> screen) {
        // Relies on the PlayerView being the first child of the activity's content frame; any
        // other root view makes this cast fail.
        return (PlayerView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Lets the given milliseconds of clock pass, in steps that the player's own thread keeps up with. */
    private static void play(ActivityController<VideoPlayerActivity> screen, long millis) {
        // Each step idles the playback looper after moving the clock, so the player's thread
        // finishes its pending work before time moves on; millis is rounded up to 10 ms steps,
        // e.g. 1000 gives 100 steps.
        Looper playback = ((ExoPlayer) playerView(screen).getPlayer()).getPlaybackLooper();
        for (long step = 0; step < millis; step += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            shadowOf(playback).idle();
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // The field is looked up on SubtitleView itself, so owner must be a SubtitleView and name
        // must match one of that library class's private fields, or NoSuchFieldException is
        // thrown.
        Field field = SubtitleView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void launchExoPlayerStartsThePlayerWithTheCallsArguments() throws Exception {
        String answer = launchExoPlayer("https://media.example/movie/index.m3u8", "90", subtitles, STYLE);

        assertTrue(answer, answer.contains("\"success\":true"));
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Movie", intent.getStringExtra("TITLE"));
        assertEquals("https://media.example/movie/index.m3u8", intent.getStringExtra("VIDEO_URL"));
        assertEquals(90, intent.getIntExtra("SEEK_TIME", 0));
        // The extra holds the array re-serialized as JSON with each slash escaped as \/, so the
        // expected value applies the same escaping.
        assertEquals(subtitles.replace("/", "\\/"), intent.getStringExtra("SUBTITLES"));
        assertEquals(28, intent.getIntExtra("SUBTITLE_FONT_SIZE", 0));
        assertEquals("FFFF00", intent.getStringExtra("SUBTITLE_TEXT_COLOR"));
        assertEquals(1, intent.getIntExtra("SUBTITLE_BACKGROUND_COLOR", 0));
        assertEquals(20, intent.getIntExtra("SUBTITLE_MARGIN_BOTTOM", 0));
    }

    @Test
    public void launchExoPlayerRejectsAMissingUrlOrMissingOrIncompleteOptions() throws Exception {
        // The first call has no url and gets the plugin's own message; the next two get the
        // generic parse error, one with no options and one whose options lack
        // subtitle_margin_bottom.
        String answer = app.call("VideoPlayer", "launchExoPlayer", "{\"title\":\"Movie\",\"options\":" + STYLE + "}");
        assertTrue(answer, answer.contains("\"success\":false") && answer.contains("آدرس فایل ویدئو وارد نشده است!"));

        answer = app.call("VideoPlayer", "launchExoPlayer", "{\"url\":\"" + media("clip.mp4") + "\"}");
        assertTrue(answer, answer.contains("\"success\":false") && answer.contains("Error parsing data"));

        answer = launchExoPlayer(media("clip.mp4"), "90", subtitles, STYLE.replace("\"subtitle_margin_bottom\"", "\"margin\""));
        assertTrue(answer, answer.contains("\"success\":false") && answer.contains("Error parsing data"));

        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void playerScreenPlaysFullScreenWithTitleAndStyledSubtitles() throws Exception {
        launchExoPlayer(media("clip.mp4"), "30", subtitles, STYLE);
        ActivityController<VideoPlayerActivity> screen = openLaunched();
        PlayerView playerView = playerView(screen);
        Player player = playerView.getPlayer();
        // One second of play after readiness, so the position has passed the 30 s seek point.
        play(screen, 1000);

        assertTrue((screen.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(media("clip.mp4"), player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.isPlaying());
        assertTrue("seeks to seek_time", player.getCurrentPosition() >= 30000);

        boolean sideLoaded = false;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            // Only a text track labelled Persian counts, which is the side-loaded subtitle entry.
            sideLoaded |= group.getType() == C.TRACK_TYPE_TEXT && "Persian".equals(group.getTrackFormat(0).label);
        }
        assertTrue(sideLoaded);
        assertEquals("Hello", player.getCurrentCues().cues.get(0).text.toString());

        SubtitleView subtitleView = playerView.getSubtitleView();
        CaptionStyleCompat style = (CaptionStyleCompat) field(subtitleView, "style");
        // Options map as follows: FFFF00 gives opaque yellow, background code 1 gives black at
        // alpha 128, font size 28 gives 19 in SP units, and margin 20 gives a bottom padding
        // fraction of 0.12.
        assertEquals(Color.YELLOW, style.foregroundColor);
        assertEquals(Color.argb(128, 0, 0, 0), style.backgroundColor);
        assertEquals(TypedValue.COMPLEX_UNIT_SP, field(subtitleView, "defaultTextSizeType"));
        assertEquals(19f, field(subtitleView, "defaultTextSize"));
        assertEquals(0.12f, field(subtitleView, "bottomPaddingFraction"));

        TextView title = null;
        for (int i = 0; i < playerView.getChildCount(); i++) {
            // The title is found by type among the PlayerView's direct children; if there are
            // several TextViews, the last one is kept.
            if (playerView.getChildAt(i) instanceof TextView) title = (TextView) playerView.getChildAt(i);
        }
        assertEquals("Movie", title.getText().toString());
        playerView.showController();
        assertEquals(View.VISIBLE, title.getVisibility());
        playerView.hideController();
        // A further second of clock lets the title follow the controller's hiding before GONE is
        // checked.
        play(screen, 1000);
        assertEquals(View.GONE, title.getVisibility());
    }

    @Test
    public void playerScreenStartsAtTheBeginningWithoutSubtitlesOrAnUnusableSeekTime() throws Exception {
        launchExoPlayer(media("clip.mp4"), "abc", "[]", STYLE);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        // abc is not a number and the subtitle list is empty, so both extras are left out instead
        // of being sent with defaults.
        assertFalse(intent.hasExtra("SEEK_TIME"));
        assertFalse(intent.hasExtra("SUBTITLES"));

        // A second launch; openLaunched takes this intent because the one above was already
        // consumed.
        launchExoPlayer(media("clip.mp4"), "10", "[]", STYLE);
        ActivityController<VideoPlayerActivity> screen = openLaunched();
        Player player = playerView(screen).getPlayer();
        play(screen, 1000);

        assertTrue(player.isPlaying());
        // A seek_time of 10 is ignored: after 1 s of play the position is still under 10 s,
        // whereas 30 in the full-screen test took effect.
        assertTrue("no seek at 10 s or less", player.getCurrentPosition() < 10000);
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            // Side-loaded subtitles would carry a label, so no track having one shows that none
            // was added.
            assertNull(group.getTrackFormat(0).label);
        }
    }

    @Test
    public void subtitleStyleFollowsEachBackgroundSizeAndMarginCode() throws Exception {
        // Eight hex digits are read as ARGB, so 80FFFFFF gives white at alpha 0x80; size 24 gives
        // 16 and margin 0 gives a fraction of 0.
        launchExoPlayer(media("clip.mp4"), "0", subtitles, "{\"subtitle_font_size\":24,\"subtitle_text_color\":\"80FFFFFF\","
                + "\"subtitle_background_color\":0,\"subtitle_margin_bottom\":0}");
        SubtitleView transparent = playerView(openLaunched()).getSubtitleView();
        CaptionStyleCompat style = (CaptionStyleCompat) field(transparent, "style");
        assertEquals(0x80FFFFFF, style.foregroundColor);
        assertEquals(Color.TRANSPARENT, style.backgroundColor);
        assertEquals(16f, field(transparent, "defaultTextSize"));
        assertEquals(0f, field(transparent, "bottomPaddingFraction"));

        // Only the background code changes, to 2, which gives opaque black.
        launchExoPlayer(media("clip.mp4"), "0", subtitles, STYLE.replace("\"subtitle_background_color\":1", "\"subtitle_background_color\":2"));
        SubtitleView opaque = playerView(openLaunched()).getSubtitleView();
        assertEquals(Color.BLACK, ((CaptionStyleCompat) field(opaque, "style")).backgroundColor);
    }

    @Test
    public void focusedControlsShowFocusBackgroundAndProgressTint() throws Exception {
        launchExoPlayer(media("clip.mp4"), "0", subtitles, STYLE);
        ActivityController<VideoPlayerActivity> screen = openLaunched();
        PlayerView playerView = playerView(screen);

        // The controller starts hidden, so the key press and not an earlier state is what brings
        // it up.
        playerView.hideController();
        play(screen, 1000);
        assertFalse(playerView.isControllerFullyVisible());
        // The key is sent to the activity rather than the view, so the screen must pass D-pad keys
        // on to the player.
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        play(screen, 500);
        assertTrue("D-pad reaches the controller", playerView.isControllerFullyVisible());

        View playPause = playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause);
        View progress = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
        assertTrue(playPause.requestFocus());
        // A focused control gets the focus_background drawable; shadowOf reports which resource a
        // drawable was created from.
        assertEquals(R.drawable.focus_background, shadowOf(playPause.getBackground()).getCreatedFromResId());

        assertTrue(progress.requestFocus());
        // Focusing the progress bar gives it half-transparent red, and the now unfocused
        // play/pause button falls back to a transparent colour.
        assertEquals(0x80FF0000, ((ColorDrawable) progress.getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) playPause.getBackground()).getColor());
    }

    @Test
    public void reportsPlayerEventsToTheWebAppsListener() throws Exception {
        app.call("VideoPlayer", "addListener", "{\"eventName\":\"playerEvent\"}");
        launchExoPlayer(media("clip.m3u8"), "30", "[]", STYLE);
        ActivityController<VideoPlayerActivity> screen = openLaunched();

        List<String> events = new ArrayList<>();
        // Extracts the event type and, when present, the time value, e.g. time_update 44 from
        // "eventType":"time_update","data":{"time":44.
        Pattern event = Pattern.compile("\"data\":\\{\"eventType\":\"(\\w+)\",\"data\":\\{(?:\"time\":(\\d+))?");
        String last = null;
        // Forty one-second steps of play, then one step that closes the screen; only the last
        // message of each step is visible, so events within the same second collapse to the last
        // one.
        for (int second = 0; second <= 40; second++) {
            if (second < 40) {
                play(screen, 1000);
            } else {
                // Tears the activity down through pause, stop and destroy, then drains the main
                // looper so the destroy event reaches the bridge.
                screen.pause().stop().destroy();
                shadowOf(Looper.getMainLooper()).idle();
            }
            String answer = shadowOf(app.bridge.getWebView()).getLastEvaluatedJavascript();
            Matcher matcher = event.matcher(answer);
            // Each message the bridge sends is a new string: identity tells a repeated event from none.
            if (answer != last && matcher.find()) {
                events.add(matcher.group(1) + (matcher.group(2) == null ? "" : " " + matcher.group(2)));
            }
            last = answer;
        }

        // Every 15 s while playing; "finish" past 85 % of the 65 s clip; "destroy" when the screen closes.
        assertTrue(events.toString(), String.join(", ", events).matches("(time_update \\d+, )?time_update 4[45], finish, destroy"));
    }
}
