/*
 * A full-screen Media3 ExoPlayer screen that plays one URL using the extras set by
 * VideoPlayer.launchExoPlayer. onCreate runs setupPlayer, which creates the player and sets the
 * media item. setupSubtitles then rebuilds that item with sidecar subtitle tracks,
 * applySubtitleStyle styles them, and the player is prepared, optionally seeked and started. A
 * main-thread handler loop reports progress to JavaScript through the plugin's static instance.
 * The loop ends after sending "finish", and onDestroy releases the player and sends "destroy".
 */
package com.valmeto.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoPlayerActivity extends Activity {
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so the position checks run on the same thread as the player.
     */
    private final Handler handler = new Handler();
    /**
     * Milliseconds between position checks: 15000 means one "time_update" every 15 seconds at
     * most.
     */
    private static final long UPDATE_INTERVAL = 15000;
    private ExoPlayer player;
    private PlayerView playerView;
    /**
     * Kept as a field so both onDestroy and the runnable itself can remove it from the handler.
     */
    private Runnable updatePositionRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hides the status and navigation bars. Sticky immersive mode lets the user swipe them in
        // briefly without leaving full screen.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        playerView = new PlayerView(this);
        playerView.setBackgroundColor(getResources().getColor(android.R.color.black));
        playerView.setKeepScreenOn(true);
        setContentView(playerView);

        Intent intent = getIntent();
        String title = intent.getStringExtra("TITLE");
        String videoUrl = intent.getStringExtra("VIDEO_URL");
        // These defaults apply when an extra is absent: start at 0 s, size code 24 (which maps to
        // 16 sp below), transparent background and no bottom margin.
        int seekTime = intent.getIntExtra("SEEK_TIME", 0);
        String subtitles = intent.getStringExtra("SUBTITLES");
        int subtitleSize = intent.getIntExtra("SUBTITLE_FONT_SIZE", 24);
        String subtitleColor = intent.getStringExtra("SUBTITLE_TEXT_COLOR");
        int subtitleBackgroundColor = intent.getIntExtra("SUBTITLE_BACKGROUND_COLOR", 0);
        int subtitleMargin = intent.getIntExtra("SUBTITLE_MARGIN_BOTTOM", 0);

        // The order matters: setupSubtitles reads the current media item, which exists only after
        // setupPlayer has set it.
        setupPlayer(title, videoUrl);
        setupSubtitles(subtitles);
        applySubtitleStyle(subtitleSize, subtitleColor, subtitleBackgroundColor, subtitleMargin);

        // Looks up the controller's buttons 500 ms after creation and adds focus highlighting for
        // remote or D-pad navigation. An id that is not found gives null, which applyFocusChange
        // skips. The progress bar gets the plain color highlight instead of the drawable.
        playerView.postDelayed(() -> {
            View playPauseButton = playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause);
            View next = playerView.findViewById(androidx.media3.ui.R.id.exo_next);
            View prevButton = playerView.findViewById(androidx.media3.ui.R.id.exo_prev);
            View forward = playerView.findViewById(androidx.media3.ui.R.id.exo_ffwd_with_amount);
            View rewind = playerView.findViewById(androidx.media3.ui.R.id.exo_rew_with_amount);
            View position = playerView.findViewById(androidx.media3.ui.R.id.exo_position);
            View settings = playerView.findViewById(androidx.media3.ui.R.id.exo_settings);
            View subtitle = playerView.findViewById(androidx.media3.ui.R.id.exo_subtitle);
            View progress = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);

            applyFocusChange(playPauseButton);
            applyFocusChange(next);
            applyFocusChange(prevButton);
            applyFocusChange(forward);
            applyFocusChange(rewind);
            applyFocusChange(position);
            applyFocusChange(settings);
            applyFocusChange(subtitle);
            applyFocusChange(progress, false);
        }, 500);

        player.prepare();
        // Positions of 10 seconds or less start from the beginning. For example, 125 becomes
        // seekTo(125000 ms).
        if (seekTime > 10) {
            player.seekTo(seekTime * 1000L);
        }
        player.play();

        try {
            // A tick does nothing unless the player is playing and the duration is over 10000 ms;
            // an unknown duration is negative and fails that test. At or past 85% of the duration
            // it sends "finish" and returns without reposting, which ends the loop. For example, a
            // 3,600,000 ms video finishes at 3,060,000 ms. Otherwise it sends the position in
            // whole seconds. Every path except "finish" reposts itself, so paused ticks keep the
            // loop alive.
            updatePositionRunnable = new Runnable() {
                @Override
                public void run() {
                    if (player != null && player.isPlaying()) {
                        long currentPosition = player.getCurrentPosition();
                        long duration = player.getDuration();

                        if (duration > 10000) {
                            if (currentPosition >= (long) (duration * 0.85)) {
                                sendEventToCapacitor("finish", new JSObject());
                                handler.removeCallbacks(updatePositionRunnable);
                                return;
                            }

                            JSObject data = new JSObject();
                            data.put("time", (int) (currentPosition / 1000));
                            sendEventToCapacitor("time_update", data);
                        }
                    }
                    handler.postDelayed(this, UPDATE_INTERVAL);
                }
            };
            // The first tick runs as soon as the main thread is free; later ticks follow
            // UPDATE_INTERVAL.
            handler.post(updatePositionRunnable);
        } catch (Exception ignored) {}
    }

    /**
     * Defaults to the drawable highlight.
     */
    private void applyFocusChange(View component) {
        applyFocusChange(component, true);
    }

    /**
     * While the view has focus it shows either the focus_background drawable or a translucent red
     * color. On losing focus its background is set to transparent, which replaces any background
     * the view had before.
     */
    private void applyFocusChange(View component, boolean drawable) {
        if (component != null) {
            component.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    if (drawable)
                        view.setBackgroundResource(R.drawable.focus_background);
                    else
                        view.setBackgroundColor(Color.parseColor("#80FF0000"));
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            });
        }
    }

    /**
     * Goes through the static plugin instance; if the plugin has not loaded, the event is silently
     * dropped. Any exception from the bridge is swallowed, so event delivery cannot interrupt
     * playback.
     */
    private void sendEventToCapacitor(String eventType, JSObject data) {
        try {
            VideoPlayer plugin = VideoPlayer.getInstance();
            if (plugin != null) {
                plugin.notifyFrontend(eventType, data);
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the player after release makes any tick that still runs skip its work. The
        // callbacks are also removed right after.
        if (player != null) {
            player.release();
            player = null;
        }
        
        handler.removeCallbacks(updatePositionRunnable);

        // "destroy" is sent on every teardown, whether or not "finish" was sent earlier.
        sendEventToCapacitor("destroy", new JSObject());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys go to the PlayerView first, so remote keys drive playback and bring up the
        // controller. Keys it does not handle fall through to normal activity handling.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /**
     * Builds the player with extension decoders preferred over platform ones when present, and
     * with audio-track playback parameters enabled. The track selector keeps the text renderer on
     * and allows text tracks with no declared language, so unlabelled subtitle tracks can still be
     * selected.
     */
    private void setupPlayer(String title, String videoUrl) {
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setEnableAudioTrackPlaybackParams(true);

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setRendererDisabled(C.TRACK_TYPE_TEXT, false) // فعال کردن ترک زیرنویس
                .setSelectUndeterminedTextLanguage(true)
        );

        player = new ExoPlayer.Builder(this, renderersFactory)
                .setTrackSelector(trackSelector)
                .build();

        playerView.setPlayer(player);
        playerView.setUseController(true);

        playerView.setShowSubtitleButton(true);
        playerView.setControllerAutoShow(true);
        // Auto-show is on, but the controller starts hidden, so the video opens without controls
        // until a key or touch brings them up.
        playerView.hideController();

        if (playerView.getSubtitleView() != null) {
            playerView.getSubtitleView().setVisibility(View.VISIBLE);
        }

        // Title UI
        TextView titleTextView = new TextView(this);
        titleTextView.setText(title);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setTextSize(16);
        titleTextView.setPadding(16, 16, 16, 16);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/IRANYekanWebRegular.ttf");
        titleTextView.setTypeface(typeface);

        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT
        );
        playerView.addView(titleTextView, titleParams);
        // The title overlay is tied to the controller, so it shows and hides together with the
        // controls.
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            if (visibility == View.VISIBLE) titleTextView.setVisibility(View.VISIBLE);
            else titleTextView.setVisibility(View.GONE);
        });

        // Start video
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(Uri.parse(videoUrl))
                .build();
        // The item is only set here; preparation happens in onCreate, after any subtitles have
        // been added.
        player.setMediaItem(mediaItem);
    }

    /**
     * Expects a JSON array of objects, each with "label" and "url". Each becomes a sidecar track
     * declared as SubRip. Any error, such as bad JSON, a missing key or a null current item, is
     * caught and logged. All subtitles are then dropped, and the video still plays with the item
     * from setupPlayer.
     */
    private void setupSubtitles(String subtitlesJson) {
        try {
            if (subtitlesJson != null && !subtitlesJson.isEmpty()) {
                List<MediaItem.SubtitleConfiguration> subtitleConfigurations = new ArrayList<>();
                JSONArray subtitles = new JSONArray(subtitlesJson);

                for (int i = 0; i < subtitles.length(); i++) {
                    JSONObject subtitle = subtitles.getJSONObject(i);
                    String label = subtitle.getString("label");
                    String url = subtitle.getString("url");

                    MediaItem.SubtitleConfiguration subtitleConfig = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(url))
                            .setMimeType(MimeTypes.APPLICATION_SUBRIP) // فرمت زیرنویس
                            .setLabel(label)
                            .build();

                    subtitleConfigurations.add(subtitleConfig);
                }

                if (!subtitleConfigurations.isEmpty()) {
                    MediaItem updatedMediaItem = Objects.requireNonNull(player.getCurrentMediaItem()).buildUpon()
                            .setSubtitleConfigurations(subtitleConfigurations)
                            .build();
                    // Replaces the item with a copy that carries the subtitle configurations; the
                    // URI stays the same.
                    player.setMediaItem(updatedMediaItem);
                }
            }
        } catch (Exception e) {
            Log.e("VideoPlayer", "Error parsing subtitles: " + e.getMessage());
        }
    }

    /**
     * The color arrives as hex digits without "#", so "FFFFFF" becomes white. Background code 1
     * gives black at alpha 128, code 2 gives opaque black, and anything else is transparent. The
     * method returns early, applying no style, size or margin, when the view has no subtitle view.
     */
    private void applySubtitleStyle(int size, String color, int background, int margin) {
        if (playerView.getSubtitleView() == null) return;

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/IRANYekanWebRegular.ttf");

        int textColor = Color.parseColor("#" + color);
        int backgroundColor = Color.TRANSPARENT;
        if (background == 1) {
            backgroundColor = Color.argb(128, 0, 0, 0);
        } else if (background == 2) {
            backgroundColor = Color.BLACK;
        }

        // The arguments, in order, are: text color, cue background, window color, edge type, edge
        // color, and the bold form of the asset font.
        CaptionStyleCompat style = new CaptionStyleCompat(
                textColor,
                backgroundColor,
                Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_NONE, Color.TRANSPARENT, Typeface.create(typeface, Typeface.BOLD)
        );


        playerView.getSubtitleView().setStyle(style);

        int fontSize = 16;
        // Maps the size code to sp: 16→12, 20→14, 28→19, 36→25, 44→28. Any other code, including
        // the default 24, stays at 16 sp.
        switch (size) {
            case 16:
                fontSize = 12;
                break;
            case 20:
                fontSize = 14;
                break;
            case 28:
                fontSize = 19;
                break;
            case 36:
                fontSize = 25;
                break;
            case 44:
                fontSize = 28;
                break;
        }

        playerView.getSubtitleView().setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        float marginBottomPercentage = 0.0f;
        // Maps the margin code to a fraction of the view height: 10→0.04, 15→0.08, 20→0.12,
        // 25→0.14, 30→0.18. Any other value gives 0.
        switch (margin) {
            case 10:
                marginBottomPercentage = 0.04f;
                break;
            case 15:
                marginBottomPercentage = 0.08f;
                break;
            case 20:
                marginBottomPercentage = 0.12f;
                break;
            case 25:
                marginBottomPercentage = 0.14f;
                break;
            case 30:
                marginBottomPercentage = 0.18f;
                break;
        }

        playerView.getSubtitleView().setBottomPaddingFraction(marginBottomPercentage);
    }
}
