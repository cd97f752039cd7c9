/*
 * Runs the plugin once under Robolectric the way a Flutter app would, and prints what comes back.
 * The Android side attaches the plugin to a two-sided messenger and to an activity. The Dart side
 * asks for the audio notification and then hides it again. Between those two calls, the started
 * service has to be created by hand, and the main looper has to be idled before the notification
 * is read. Replies, callbacks from the plugin and the notification's title, subtitle and button
 * icons all go to standard output.
 */
package com.draretra.audioplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the plugin under Robolectric as a Flutter app would: the engine attaches it, the app shows
 * the notification and hides it again. Prints the replies, the callbacks and what the notification
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HtAudioplayerExample {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() {
        // The engine's part: attach the plugin to the engine and to the app's activity.
        BinaryMessenger engine = new BinaryMessenger();
        // The plugin must be attached to the engine before the channel calls below; until then
        // nothing on the Android side answers "ht_audioplayer", and each call replies
        // notImplemented.
        HtAudioplayerPlugin plugin = new HtAudioplayerPlugin();
        plugin.onAttachedToEngine(new FlutterPluginBinding(app, engine));
        Activity activity = Robolectric.setupActivity(Activity.class);
        plugin.onAttachedToActivity(() -> activity);

        // The app's Dart side of channel ht_audioplayer.
        MethodChannel channel = new MethodChannel(engine.otherSide(), "ht_audioplayer");
        // Answers every call from the plugin with success(null) after printing it, so the plugin
        // always gets a reply.
        channel.setMethodCallHandler((call, result) -> {
            System.out.println("callback " + call.method + " " + call.arguments);
            result.success(null);
        });

        // The keys match the fields the package's tests expect AudioNotification to read; a
        // missing key keeps its default, and a missing or false hasPrevious leaves the previous
        // button disabled.
        Map<String, Object> track = new HashMap<>();
        track.put("playerId", "player-1");
        track.put("title", "Morning Song");
        track.put("subTitle", "The Example Band");
        track.put("isPlaying", true);
        track.put("hasNext", true);
        track.put("hasPrevious", false);
        channel.invokeMethod("showAudioNotification", track, printReply("showAudioNotification"));
        // Must run after the show call has asked for the service and before the looper is idled,
        // so that the service exists when posted work runs.
        startRequestedService();
        // Runs work the plugin or service posted to the main thread, including tasks delayed by up
        // to 500 ms, so the notification is in place before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        printNotification();

        channel.invokeMethod("hideAudioNotification", null, printReply("hideAudioNotification"));
        // After the hide, the notification is expected to be gone, so this prints "notification:
        // none".
        printNotification();
    }

    /**
     * Builds a callback that tags each reply with the method's name; the channel's Result has only
     * these two outcomes.
     */
    private static MethodChannel.Result printReply(String method) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(method + " replied " + result);
            }

            @Override
            public void notImplemented() {
                System.out.println(method + " is not implemented");
            }
        };
    }

    /** What the system does for a started service: Robolectric only records the request. */
    private void startRequestedService() {
        // Robolectric records a startService request without running it; this returns the next
        // recorded request, or null if none is left.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            // Creates the service from the recorded intent and delivers one start command with
            // flags 0 and start id 1, as the system would.
            Robolectric.buildService(HTAudioService.class, intent).create().startCommand(0, 1);
        }
    }

    private void printNotification() {
        // 1920 is the id the package's tests expect the service to use for its foreground
        // notification; null means nothing is posted under it.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1920);
        if (notification == null) {
            System.out.println("notification: none");
            return;
        }
        // Inflates the expanded RemoteViews into a real view tree, so the text and images can be
        // read back by id.
        View view = notification.bigContentView.apply(app, new FrameLayout(app));
        System.out.println("notification: title=" + text(view, R.id.title) + ", subtitle=" + text(view, R.id.subTitle)
                + ", icons=" + icon(view, R.id.playPrevious) + " " + icon(view, R.id.play) + " " + icon(view, R.id.playNext));
    }

    static String text(View view, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The name of the drawable resource that the ImageView shows. */
    static String icon(View view, int id) {
        // The drawable's shadow records the resource id it was created from; the entry name is
        // then a name such as "ht_audio_stop".
        int resId = shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
        return view.getResources().getResourceEntryName(resId);
    }
}
