/*
 * Tests the plugin by playing both ends of the "ht_audioplayer" channel under Robolectric: the
 * engine side attaches the plugin, and a Dart-side channel sends calls and records the plugin's
 * callbacks. The call helper sends a method, creates the service the first time a start is
 * recorded, and idles the main looper before returning the reply. Assertions read notification id
 * 1920 back from the NotificationManager shadow and inflate its expanded view. Cover tests write
 * small PNG files and wait on Glide. The plugin state, the messenger and the service controller
 * are fresh for each test and are torn down in destroyService.
 */
package com.draretra.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.draretra.audioplayer.HtAudioplayerExample.icon;
import static com.draretra.audioplayer.HtAudioplayerExample.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Drives the plugin as the Flutter engine and the app's Dart side would, on channel ht_audioplayer. */
@RunWith(RobolectricTestRunner.class)
public class HtAudioplayerPluginTest {
    /**
     * Holds the cover images written by image(); JUnit deletes the folder after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final BinaryMessenger engine = new BinaryMessenger();
    private final MethodChannel dart = new MethodChannel(engine.otherSide(), "ht_audioplayer");
    /**
     * Records every call the plugin makes to the app side, in arrival order.
     */
    private final List<MethodCall> callbacks = new ArrayList<>();
    private final HtAudioplayerPlugin plugin = new HtAudioplayerPlugin();
    private final FlutterPluginBinding binding = new FlutterPluginBinding(app, engine);
    /**
     * Stays null until call() first sees a start request; the other tests never create a service.
     */
    private ServiceController<HTAudioService> service;
    private Activity activity;

    @Before
    public void attach() {
        // Registered before the plugin is attached, so no call from the plugin can miss the
        // recorder.
        dart.setMethodCallHandler((call, result) -> {
            callbacks.add(call);
            result.success(null);
        });
        plugin.onAttachedToEngine(binding);
        activity = Robolectric.setupActivity(Activity.class);
        plugin.onAttachedToActivity(() -> activity);
    }

    @After
    public void destroyService() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Calls the plugin from the app's side, creates the service as the system would, and returns the reply. */
    private Object call(String method, Object arguments) {
        // A one-element array lets the anonymous callback store the reply; "no reply" remains only
        // if the plugin never answers.
        Object[] reply = {"no reply"};
        dart.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        // Each read removes one recorded start request, so a second show's request is consumed,
        // yet the first created service is kept; the service is only created, and no start command
        // is delivered.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && service == null) {
            service = Robolectric.buildService(HTAudioService.class, started).create();
        }
        // Lets posted and up-to-500 ms delayed main-thread work run before the caller inspects
        // state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return reply[0];
    }

    /**
     * Starts from playerId "p1", title "Song" and subTitle "Artist", then applies key/value pairs;
     * for example, track("title", "Next song", "hasPrevious", true) replaces the title and adds
     * hasPrevious. An odd number of arguments throws on the missing value.
     */
    private static Map<String, Object> track(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        map.put("playerId", "p1");
        map.put("title", "Song");
        map.put("subTitle", "Artist");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Returns null when no notification with id 1920 is posted.
     */
    private Notification shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1920);
    }

    private View shownView() {
        // Throws if nothing is shown, so call it only after a show.
        return shown().bigContentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void attachingHandlesTheChannelAndDetachingStopsTheService() {
        assertEquals(true, call("hideAudioNotification", null));
        // Drops one recorded stop request, if any, so that the next stop read below can only come
        // from the detach.
        shadowOf(app).getNextStoppedService();

        plugin.onDetachedFromEngine(binding);

        assertEquals(HTAudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // After the detach, the plugin's handler is gone, so the messenger answers notImplemented.
        assertEquals("notImplemented", call("hideAudioNotification", null));
    }

    @Test
    public void showPutsUpTheForegroundNotification() {
        // isPlaying true is expected to show the stop icon; the absent hasPrevious leaves previous
        // disabled.
        assertEquals(true, call("showAudioNotification", track("isPlaying", true, "hasNext", true)));

        assertEquals(1920, shadowOf(service.get()).getLastForegroundNotificationId());
        View view = shownView();
        assertEquals("Song", text(view, R.id.title));
        assertEquals("Artist", text(view, R.id.subTitle));
        assertEquals("ht_audio_stop", icon(view, R.id.play));
        assertEquals("ht_audio_next", icon(view, R.id.playNext));
        assertEquals("ht_audio_previous_disable", icon(view, R.id.playPrevious));
    }

    /** An app that has mipmap/ic_launcher and no drawable/logo. */
    public static class AppWithLauncherIcon extends Application {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String defType, String defPackage) {
                        return name.equals("ic_launcher") ? R.drawable.ht_audio_cover : super.getIdentifier(name, defType, defPackage);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    @Config(application = AppWithLauncherIcon.class)
    public void withoutALogoTheLauncherIconStaysTheSmallIcon() {
        call("showAudioNotification", track());
        // The small icon is expected to be the id that "ic_launcher" resolved to.
        assertEquals(R.drawable.ht_audio_cover, shown().getSmallIcon().getResId());
    }

    @Test
    public void aSecondShowUpdatesTheSameNotification() {
        call("showAudioNotification", track("isPlaying", true, "hasNext", true));
        // This track has no isPlaying or hasNext, so the play icon and a disabled next are
        // expected, while hasPrevious enables previous.
        call("showAudioNotification", track("title", "Next song", "hasPrevious", true));

        // One entry means the second show replaced the first under the same id instead of adding
        // another.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        View view = shownView();
        assertEquals("Next song", text(view, R.id.title));
        assertEquals("ht_audio_play", icon(view, R.id.play));
        assertEquals("ht_audio_next_disable", icon(view, R.id.playNext));
        assertEquals("ht_audio_previous", icon(view, R.id.playPrevious));
    }

    /** Writes a one-colour image and returns its path. */
    private String image(String name, int color) throws Exception {
        File file = folder.newFile(name);
        // An 8×8 bitmap of one colour, so any pixel read back identifies the image; PNG is
        // lossless, so the quality argument of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Waits until Glide has finished loading the path, and the main thread has handled the result. */
    private void awaitGlide(String path) throws Exception {
        // Submits a separate load of the same path, then polls it up to 500 times at 10 ms each,
        // about 5 seconds. The main looper is idled on every round, so main-thread results can be
        // delivered while the test waits.
        FutureTarget<Bitmap> load = Glide.with(app).asBitmap().load(path).submit();
        for (int i = 0; i < 500 && !load.isDone(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(load.isDone());
    }

    private int coverColor() {
        // Throws if the image does not hold a BitmapDrawable.
        Bitmap cover = ((BitmapDrawable) ((ImageView) shownView().findViewById(R.id.img)).getDrawable()).getBitmap();
        return cover.getPixel(0, 0);
    }

    @Test
    public void aLocalCoverIsLoadedIntoTheImage() throws Exception {
        String path = image("cover.png", Color.RED);
        call("showAudioNotification", track("coverUrl", path));
        awaitGlide(path);

        assertEquals(Color.RED, coverColor());
    }

    @Test
    public void tapsReachTheAppWithThePlayerId() {
        call("showAudioNotification", track("hasNext", true, "hasPrevious", true));
        View view = shownView();
        // Clicks go to the containers that wrap each button; the expected callbacks arrive in
        // click order after the looper is idled.
        view.findViewById(R.id.playll).performClick();
        view.findViewById(R.id.playNextll).performClick();
        view.findViewById(R.id.playPreviousll).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, callbacks.size());
        assertEquals("onPlayClick", callbacks.get(0).method);
        assertEquals("onPlayNext", callbacks.get(1).method);
        assertEquals("onPlayPrevious", callbacks.get(2).method);
        // "p1" comes from track()'s default playerId.
        assertEquals("p1", ((Map<?, ?>) callbacks.get(2).arguments).get("playerId"));
    }

    @Test
    public void theContentIntentOpensTheMainActivity() {
        call("showAudioNotification", track());
        // Without mainActivityName, the content intent targets the attached activity; with a name,
        // it targets that class.
        assertEquals(activity.getComponentName(), shadowOf(shown().contentIntent).getSavedIntent().getComponent());

        call("showAudioNotification", track("mainActivityName", "com.example.MainActivity"));
        assertEquals("com.example.MainActivity", shadowOf(shown().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void hideRemovesTheNotificationAndALaterShowBringsItBack() {
        call("showAudioNotification", track());

        assertEquals(true, call("hideAudioNotification", null));
        assertNull(shown());

        call("showAudioNotification", track());
        assertNotNull(shown());
    }

    @Test
    public void moveTaskToBackMovesTheAttachedActivity() {
        assertEquals(true, call("moveTaskToBack", null));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        // "seek" is not handled, so the plugin replies notImplemented.
        assertEquals("notImplemented", call("seek", null));
    }

    @Test
    public void detachingFromTheActivityStopsTheService() {
        // Discards a possible earlier stop request, so the stop read next comes from detaching the
        // activity; no show is needed first.
        shadowOf(app).getNextStoppedService();
        plugin.onDetachedFromActivity();
        assertEquals(HTAudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void fromJsonKeepsTheDefaultsForMissingKeys() {
        // An empty map gives empty title and subtitle, null ids and URLs, false flags, and a
        // position and duration that sum to 0.
        AudioNotification notification = AudioNotification.fromJson(new HashMap<>());
        assertEquals("", notification.title);
        assertEquals("", notification.subTitle);
        assertNull(notification.playerId);
        assertNull(notification.coverUrl);
        assertNull(notification.mainActivityName);
        assertFalse(notification.isPlaying || notification.hasNext || notification.hasPrevious || notification.onlyOneMode);
        assertEquals(0, notification.positionInSecond + notification.durationInSecond);
    }

    @Test
    public void anEmptyTitleFallsBackToTheAppLabel() {
        // Gives the app a known label, so the fallback title can be compared with a fixed string.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.labelRes = android.R.string.ok;
        call("showAudioNotification", track("title", ""));
        assertEquals(app.getString(android.R.string.ok), text(shownView(), R.id.title));
    }

    @Test
    public void oneModeHidesAnEmptySubtitle() {
        call("showAudioNotification", track("onlyOneMode", true, "subTitle", ""));
        // With onlyOneMode set and an empty subtitle, the subtitle view is removed from the layout
        // (GONE).
        assertEquals(View.GONE, shownView().findViewById(R.id.subTitle).getVisibility());
    }

    @Test
    public void aCoverLoadedForAnEarlierUrlIsIgnored() throws Exception {
        String earlier = image("earlier.png", Color.RED);
        call("showAudioNotification", track());
        // The colour of the cover shown when no coverUrl is given, used as the baseline.
        int defaultColor = coverColor();
        // No idling between the two: the load cannot complete before the second show.
        dart.invokeMethod("showAudioNotification", track("coverUrl", earlier));
        dart.invokeMethod("showAudioNotification", track());
        awaitGlide(earlier);

        // The load for the earlier URL finished after the second show, and the cover must still be
        // the default.
        assertEquals(defaultColor, coverColor());
    }
}
