/*
 * Hands a URL, and for downloads a file name, from JavaScript to one specific external app by
 * starting an explicit intent on the host activity. Each method checks its required arguments,
 * builds the intent, starts it, and resolves the call only after the start returns without
 * throwing. If every start attempt throws, for example because no matching app is installed, the
 * call is rejected with a fixed message and the last exception. Two of the methods try a fixed
 * list of alternate packages in order before giving up. The methods share no state.
 */
package com.valmeto.app;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Intent")
public class IntentPlugin extends Plugin {

    /**
     * Both "url" and "filename" are required. A null value rejects the call before any intent is
     * built.
     */
    @PluginMethod
    public void downloadWithADM(PluginCall call) {
        String url = call.getString("url");
        String filename = call.getString("filename");

        // The URL is checked first, so a call missing both arguments gets the URL message.
        if (url == null) {
            call.reject("Must provide a URL");
            return;
        }
        if (filename == null) {
            call.reject("Must provide a FileName");
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.setPackage("com.dv.adm");
            intent.setComponent(new ComponentName("com.dv.adm", "com.dv.adm.AEditor"));
            // This target gets the URL through EXTRA_TEXT rather than as intent data, and the file
            // name under the "com.android.extra.filename" key.
            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.putExtra("com.android.extra.filename", filename);

            // If the component cannot be resolved, startActivity throws and control goes to the
            // catch below, so resolve() runs only after a successful launch.
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("این برنامه بر روی دستگاه شما نصب نیست", e);
        }
    }

    /**
     * Uses the same argument checks as downloadWithADM, then tries three packages in turn, each
     * nested in the previous catch. The first launch that succeeds resolves the call. Only a third
     * failure rejects it, and it passes e3; the two earlier exceptions are dropped.
     */
    @PluginMethod
    public void downloadWith1DM(PluginCall call) {
        String url = call.getString("url");
        String filename = call.getString("filename");

        if (url == null) {
            call.reject("Must provide a URL");
            return;
        }
        if (filename == null) {
            call.reject("Must provide a FileName");
            return;
        }
        try {
            // Try 1DM
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.setPackage("idm.internet.download.manager");
            // The activity class name is the same in all three attempts; only the package changes.
            intent.setComponent(new ComponentName("idm.internet.download.manager", "idm.internet.download.manager.Downloader"));
            // Unlike downloadWithADM, the URL goes in as the intent data, and the file name goes
            // under "extra_filename".
            intent.setData(Uri.parse(url));
            intent.putExtra("extra_filename", filename);

            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            try {
                // Try 1DM+
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.setPackage("idm.internet.download.manager.plus");
                intent.setComponent(new ComponentName("idm.internet.download.manager.plus", "idm.internet.download.manager.Downloader"));
                intent.setData(Uri.parse(url));
                intent.putExtra("extra_filename", filename);

                getActivity().startActivity(intent);
                call.resolve();
            } catch (Exception e2) {
                try {
                    // Try 1DM Lite
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.setPackage("idm.internet.download.manager.adm.lite");
                    intent.setComponent(new ComponentName("idm.internet.download.manager.adm.lite", "idm.internet.download.manager.Downloader"));
                    intent.setData(Uri.parse(url));
                    intent.putExtra("extra_filename", filename);

                    getActivity().startActivity(intent);
                    call.resolve();
                } catch (Exception e3) {
                    call.reject("این برنامه بر روی دستگاه شما نصب نیست", e3);
                }
            }
        }
    }

    /**
     * Sends ACTION_VIEW with the URL as data and the HLS playlist MIME type. setPackage limits
     * resolution to that one app, so no app chooser is shown. FLAG_ACTIVITY_NEW_TASK opens it in
     * its own task.
     */
    @PluginMethod
    public void launchVLCPlayer(PluginCall call) {
        String url = call.getString("url");

        if (url == null) {
            call.reject("Must provide a URL");
            return;
        }

        // تلاش برای باز کردن مستقیم فایل توسط VLC
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri videoUri = Uri.parse(url);

        try {
            intent.setDataAndType(videoUri, "application/x-mpegURL");
            intent.setPackage("org.videolan.vlc");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("این برنامه بر روی دستگاه شما نصب نیست", e);
        }
    }

    /**
     * Tries the first package and, if starting it throws, the second.
     */
    @PluginMethod
    public void launchMXPlayer(PluginCall call) {
        String url = call.getString("url");

        if (url == null) {
            call.reject("Must provide a URL");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri videoUri = Uri.parse(url);
        try {
            intent.setDataAndType(videoUri, "application/x-mpegURL");
            intent.setPackage("com.mxtech.videoplayer.pro");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            try {
                // The same Intent object is reused. Only the package actually changes; the data,
                // type and flags are set again to the same values.
                intent.setDataAndType(videoUri, "application/x-mpegURL");
                intent.setPackage("com.mxtech.videoplayer.ad");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
                call.resolve();
            } catch (Exception e1) {
                call.reject("این برنامه بر روی دستگاه شما نصب نیست", e1);
            }
        }
    }

    /**
     * Only one package is tried, with the same view intent and MIME type as the other player
     * launchers.
     */
    @PluginMethod
    public void launchKMPlayer(PluginCall call) {
        String url = call.getString("url");

        if (url == null) {
            call.reject("Must provide a URL");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri videoUri = Uri.parse(url);
        try {
            intent.setDataAndType(videoUri, "application/x-mpegURL");
            intent.setPackage("com.kmplayer");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("این برنامه بر روی دستگاه شما نصب نیست", e);
        }
    }
}
