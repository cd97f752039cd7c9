/*
 * A started Android service that shows one ongoing media notification with play, next and previous
 * buttons and passes their taps to a listener. The plugin reaches the running service through the
 * static instance set in onCreate. notificationConfig stores the content, starts a cover download
 * and rebuilds the notification. createHTAudioService promotes the service to the foreground,
 * registering the button receiver and posting the first notification only once. updateNotification
 * posts only while notificationCreated is true, so content configured before that step appears
 * when internalStartForeground builds the notification, and stopForeground undoes both the
 * receiver and the notification.
 */
package com.draretra.audioplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

// 系统通知栏 单例 Service

public class HTAudioService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy; the plugin treats null as "service not running
     * yet".
     */
    static HTAudioService instance = null;
    private AudioNotification audioNotification;
    /**
     * The same id is used for startForeground and notify, so every update replaces the one
     * notification.
     */
    private static final int NOTIFICATION_ID = 1920;

    /**
     * Request codes for the button PendingIntents, one per button.
     */
    private static final int PREVIOUS_CLICK = 2097;
    private static final int PLAY_CLICK = 2098;
    private static final int NEXT_CLICK = 2099;

    /**
     * Suffixes appended to packageName by the AUDIO_*_ACTION methods; for a package "x.y" the play
     * action is "x.y.com.audioplay.action.play".
     */
    static final String PLAY_ACTION = ".com.audioplay.action.play";
    static final String NEXT_ACTION = ".com.audioplay.action.next";
    static final String PREVIOUS_ACTION = ".com.audioplay.action.previous";

    /**
     * True from internalStartForeground until stopForeground; it keeps receiver registration and
     * unregistration paired and gates updateNotification.
     */
    private boolean notificationCreated;
    private Context mContext;
    private ServiceListener listener;
    /**
     * The receiver filter and the button intents both build their actions from this value, so both
     * must see the same package name.
     */
    String packageName;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and is reached through instance.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mContext = getApplicationContext();
        packageName = getApplicationContext().getPackageName();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    // 启动服务并显示前台通知
    void createHTAudioService(Context context) {
        // A startForegroundService call obliges the service to call startForeground shortly
        // afterwards, which internalStartForeground does right below.
        ContextCompat.startForegroundService(context, new Intent(context, HTAudioService.class));
        packageName = getApplicationContext().getPackageName();
        internalStartForeground();
    }

    // 构建通知栏
    Notification buildNotification() {
        packageName = getApplicationContext().getPackageName();
        String channelId = packageName + ".ht_audio_player";
        // The channel id is the package name plus ".ht_audio_player"; createNotificationChannel
        // returns the id unchanged and creates the channel only on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) channelId = createNotificationChannel(channelId, "audioPlayer", NotificationManager.IMPORTANCE_LOW);
        final NotificationCompat.Builder builder;

        // Ongoing, so the user cannot swipe the notification away while the service is in the
        // foreground.
        builder = new NotificationCompat.Builder(mContext, channelId)
                .setOngoing(true)
                .setSmallIcon(_getResourceId("mipmap/ic_launcher"))
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // 创建自定义布局
        if (audioNotification == null) {
            // With no content configured yet, a bare notification is still returned so
            // startForeground has something to show.
            return builder.build();
        }
        RemoteViews remoteViews;
        if (audioNotification.onlyOneMode) {
            remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.audio_notification_one_mode);
        } else {
            remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.audio_notification);
        }

        // A null or empty title falls back to the app label, which getAppName returns as null if
        // the lookup fails.
        if (audioNotification.title == null || audioNotification.title.isEmpty()) {
            remoteViews.setTextViewText(R.id.title, getAppName(getApplicationContext()));
        } else {
            remoteViews.setTextViewText(R.id.title, audioNotification.title);
        }

        // handling null subTitle
        if ((audioNotification.subTitle != null && !audioNotification.subTitle.isEmpty()) || !audioNotification.onlyOneMode) {
            if (audioNotification.subTitle == null) {
                remoteViews.setTextViewText(R.id.subTitle,  "");
            } else {
                remoteViews.setTextViewText(R.id.subTitle,  audioNotification.subTitle);
            }
        } else {
            remoteViews.setViewVisibility(R.id.subTitle, View.GONE);
        }

        // The layout's own image stays until the cover download has finished.
        if (audioNotification.coverToBitmap != null) {
            remoteViews.setImageViewBitmap(R.id.img, audioNotification.coverToBitmap);
        }
        Intent playBtnIntent = new Intent(AUDIO_PLAY_ACTION());
        // setPackage limits the broadcast to this app, matching the non-exported receiver.
        playBtnIntent.setPackage(packageName);
        PendingIntent playBtnPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), PLAY_CLICK, playBtnIntent, pendingIntentFlag());
        remoteViews.setOnClickPendingIntent(R.id.playll, playBtnPendingIntent);

        if (audioNotification.isPlaying) {
            remoteViews.setImageViewResource(R.id.play, R.drawable.ht_audio_stop);
        } else {
            remoteViews.setImageViewResource(R.id.play, R.drawable.ht_audio_play);
        }

        if (audioNotification.mainActivityName != null) {
            Intent activityIntent = new Intent();
            activityIntent.setComponent(new ComponentName(getApplicationContext(), audioNotification.mainActivityName));
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 100, activityIntent, pendingIntentFlag());
            builder.setContentIntent(contentIntent);
        }

        // Without hasNext no click intent is attached, so the disabled icon ignores taps; the
        // previous button below works the same way.
        if (audioNotification.hasNext) {
            Intent playNextBtnIntent = new Intent(AUDIO_NEXT_ACTION());
            playNextBtnIntent.setPackage(packageName);
            PendingIntent playNextBtnPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), NEXT_CLICK, playNextBtnIntent, pendingIntentFlag());
            remoteViews.setOnClickPendingIntent(R.id.playNextll, playNextBtnPendingIntent);
            remoteViews.setImageViewResource(R.id.playNext, R.drawable.ht_audio_next);
        } else {
            remoteViews.setImageViewResource(R.id.playNext, R.drawable.ht_audio_next_disable);
        }

        if (audioNotification.hasPrevious) {
            Intent playPreviousBtnIntent = new Intent(AUDIO_PREVIOUS_ACTION());
            playPreviousBtnIntent.setPackage(packageName);
            PendingIntent playPreviousBtnPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), PREVIOUS_CLICK, playPreviousBtnIntent, pendingIntentFlag());
            remoteViews.setOnClickPendingIntent(R.id.playPreviousll, playPreviousBtnPendingIntent);
            remoteViews.setImageViewResource(R.id.playPrevious, R.drawable.ht_audio_previous);
        } else {
            remoteViews.setImageViewResource(R.id.playPrevious, R.drawable.ht_audio_previous_disable);
        }

        // On S and later the layout goes to the expanded view, and drawable/logo replaces the
        // launcher icon. getIdentifier gives 0 when the app has no drawable/logo, and the launcher
        // icon stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int logoId = _getResourceId("drawable/logo");
            if (logoId != 0) {
                builder.setSmallIcon(logoId);
            }
            builder.setCustomBigContentView(remoteViews);
        } else {
            builder.setCustomContentView(remoteViews);
        }

        return builder.build();
    }


    private int pendingIntentFlag() {
        // API 31 and later require an explicit mutability flag; FLAG_UPDATE_CURRENT makes a
        // rebuilt notification refresh the existing PendingIntent for the same request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }else {
            return PendingIntent.FLAG_UPDATE_CURRENT;
        }
    }

    private String createNotificationChannel(String channelID, String channelNAME, int level){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelID, channelNAME, level);
            ((NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return channelID;
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // 输入消息 更新通知栏信息
    public void notificationConfig(AudioNotification audioNotification) {
        // The new object's coverToBitmap starts null, so the old cover disappears until loadBitmap
        // delivers the new one.
        this.audioNotification = audioNotification;
        loadBitmap(getApplicationContext());
        updateNotification();
    }

    public void updateNotification() {
        // Does nothing before the foreground step; internalStartForeground builds from the stored
        // content instead.
        if (notificationCreated) {
            getNotificationManager().notify(NOTIFICATION_ID, buildNotification());
        }
    }

    void setListener(ServiceListener listener) {
        this.listener = listener;
    }



    /**
     * Maps each package-scoped action to one listener call; taps are dropped while no listener is
     * set.
     */
    private BroadcastReceiver playMusicReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (AUDIO_PLAY_ACTION().equals(intent.getAction())){
                if (listener != null) {
                    listener.onPlayClick();
                }
            } else if (AUDIO_NEXT_ACTION().equals(intent.getAction())){
                if (listener != null) {
                    listener.onPlayNextClick();
                }
            } else if (AUDIO_PREVIOUS_ACTION().equals(intent.getAction())){
                if (listener != null) {
                    listener.onPlayPreviousClick();
                }
            }
        }
    };

    // 获取包内资源 id
    int _getResourceId(String name) {
        // Expects "type/name", such as "mipmap/ic_launcher"; a name without "/" throws
        // ArrayIndexOutOfBoundsException, and an unknown resource gives 0.
        String[] split = name.split("/");
        String type = split[0];
        String resourceName = split[1];
        return mContext.getResources().getIdentifier(resourceName, type, mContext.getPackageName());
    }

    // 转换为前台 Service
    private void internalStartForeground() {
        // Runs only once per foreground period; a second call before stopForeground neither
        // re-registers the receiver nor restarts the foreground.
        if (!notificationCreated) {
            // 注册广播
            IntentFilter filter = new IntentFilter();
            filter.addAction(AUDIO_PLAY_ACTION());
            filter.addAction(AUDIO_NEXT_ACTION());
            filter.addAction(AUDIO_PREVIOUS_ACTION());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later the receiver is registered as not exported, so only
                // broadcasts from this app reach it.
                registerReceiver(playMusicReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(playMusicReceiver, filter);
            }
            // 启动前台服务
            startForeground(NOTIFICATION_ID, buildNotification());
            // Set after startForeground so that later updateNotification calls go through notify.
            notificationCreated = true;
        }
    }

    public void stopForeground() {
        if (notificationCreated) {
            // The service keeps running and instance stays set, so a later show promotes it again
            // through createHTAudioService.
            unregisterReceiver(playMusicReceiver);
            notificationCreated = false;
            stopForeground(true);
        }
    }

    String AUDIO_PLAY_ACTION() {
        return packageName + PLAY_ACTION;
    }
    String AUDIO_NEXT_ACTION() {
        return packageName + NEXT_ACTION;
    }
    String AUDIO_PREVIOUS_ACTION() {
        return packageName + PREVIOUS_ACTION;
    }

    /**
     * Called from playMusicReceiver's onReceive, one method per button.
     */
    public interface ServiceListener {
        void onPlayClick();
        void onPlayNextClick();
        void onPlayPreviousClick();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver if it is still registered, so it is not leaked when the service
        // is destroyed.
        stopForeground();
        stopSelf();
        instance = null;
    }

    void loadBitmap(Context context) {
        // 加载封面图片
        if (audioNotification != null && audioNotification.coverUrl != null && !audioNotification.coverUrl.trim().isEmpty()) {
            String url = audioNotification.coverUrl;
            Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                            // Compares against the current content's URL, so a slow download for a
                            // replaced cover is discarded rather than shown.
                            if (audioNotification != null && url.equals(audioNotification.coverUrl)) {
                                audioNotification.coverToBitmap = resource;
                                updateNotification();
                            }
                        }
                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        }
    }

    /**
     * The label is either a string resource or, when labelRes is 0, a literal label; any exception
     * is printed and null is returned.
     */
    public static synchronized String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            if (labelRes == 0) {
                // A literal android:label has no resource id.
                return packageInfo.applicationInfo.nonLocalizedLabel.toString();
            }
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
