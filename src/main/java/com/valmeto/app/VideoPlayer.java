/*
 * Bridges JavaScript and the native player screen. launchExoPlayer turns call arguments into
 * intent extras and starts VideoPlayerActivity. notifyFrontend sends events back to JavaScript
 * listeners. A static reference, set when the plugin loads, lets the activity reach the live
 * plugin without holding a reference itself.
 */
package com.valmeto.app;

import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "VideoPlayer")
public class VideoPlayer extends Plugin {

    /**
     * Set only by load() and never cleared. It stays null until the bridge has loaded this plugin.
     */
    private static VideoPlayer instance;

    @Override
    public void load() {
        instance = this;
    }

    public static VideoPlayer getInstance() {
        return instance;
    }

    /**
     * "seek_time" arrives as a string and is parsed to whole seconds; a non-numeric value is
     * silently dropped, so the activity falls back to 0. "options" defaults to an empty object,
     * but all four option keys are read with getInt/getString, which throw JSONException when a
     * key is missing. A missing option therefore rejects the call with "Error parsing data", and
     * the activity is not started.
     */
    @PluginMethod
    public void launchExoPlayer(PluginCall call) {
        try {
            // read args
            String title = call.getString("title");
            String url = call.getString("url");
            String seekTime = call.getString("seek_time");
            JSArray subtitlesArray = call.getArray("subtitles");
            JSONObject options = call.getObject("options", new JSObject());

            if (url == null) {
                call.reject("آدرس فایل ویدئو وارد نشده است!");
                return;
            }

            // launch player
            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);

            intent.putExtra("TITLE", title);
            intent.putExtra("VIDEO_URL", url);

            if (seekTime != null) {
                try {
                    intent.putExtra("SEEK_TIME", Integer.parseInt(seekTime));
                } catch (NumberFormatException ignored) {}
            }

            // The subtitles are forwarded as a JSON string, and only when the array has at least
            // one entry.
            if (subtitlesArray != null && subtitlesArray.length() != 0) {
                String subtitlesJson = subtitlesArray.toString();
                intent.putExtra("SUBTITLES", subtitlesJson);
            }

            // get options
            int subtitleSize = options.getInt("subtitle_font_size");

            String subtitleColor = options.getString("subtitle_text_color");
            int subtitleBackgroundColor = options.getInt("subtitle_background_color");
            int subtitleMargin = options.getInt("subtitle_margin_bottom");

            intent.putExtra("SUBTITLE_FONT_SIZE", subtitleSize);
            intent.putExtra("SUBTITLE_TEXT_COLOR", subtitleColor);
            intent.putExtra("SUBTITLE_BACKGROUND_COLOR", subtitleBackgroundColor);
            intent.putExtra("SUBTITLE_MARGIN_BOTTOM", subtitleMargin);

            getActivity().startActivity(intent);

            call.resolve();
        } catch (JSONException e) {
            call.reject("Error parsing data", e);
        }
    }

    /**
     * Wraps the arguments as {eventType, data} and emits them to every "playerEvent" listener.
     */
    public @PluginMethod void notifyFrontend(String eventType, JSObject data) {
        JSObject response = new JSObject();
        response.put("eventType", eventType);
        response.put("data", data);
        notifyListeners("playerEvent", response);
    }
}
