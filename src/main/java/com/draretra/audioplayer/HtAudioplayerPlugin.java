/*
 * A Flutter plugin that connects the "ht_audioplayer" method channel to HTAudioService.
 * showAudioNotification parses the argument map and starts the service when needed, waiting 500 ms
 * for onCreate to set instance. It then stores the content, installs a listener that sends button
 * taps back over the channel with the playerId, and moves the service to the foreground. The
 * service is stopped when the plugin attaches to an engine, detaches from it, or detaches from its
 * activity.
 */
package com.draretra.audioplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

/** HtAudioplayerPlugin */
public class HtAudioplayerPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  private Context mContext;
  private Activity mActivity;
  private String mActivityName;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "ht_audioplayer");
    channel.setMethodCallHandler(this);
    mContext = flutterPluginBinding.getApplicationContext();
    // Stops any service left running from an earlier engine before this one uses it.
    stopService();
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if ("showAudioNotification".equals(call.method)) {
      // An unchecked cast: the call's arguments must be a map.
      AudioNotification notification = AudioNotification.fromJson((Map<String, Object>) call.arguments);
      showAudioNotification(notification);
      result.success(true);
    } else if ("hideAudioNotification".equals(call.method)) {
      hideAudioNotification();
      result.success(true);
    } else if ("moveTaskToBack".equals(call.method)) {
      if (mActivity != null && !mActivity.isFinishing()) {
        // Sends the whole task to the background without finishing the activity.
        mActivity.moveTaskToBack(true);
      }
      result.success(true);
    } else {
      result.notImplemented();
    }
  }


  void showAudioNotification(AudioNotification notification) {
    // When instance is null, the service is started and configuration is retried once after 500 ms
    // on the current thread's looper. If the service is still not created by then,
    // notificationInfo does nothing and this call is dropped.
    if (HTAudioService.instance != null && mContext != null) {
      notificationInfo(notification);
    }else {
      startService();
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          notificationInfo(notification);
        }
      }, 500);
    }
  }

  void notificationInfo(AudioNotification notification) {
    if (HTAudioService.instance != null && mContext != null) {
      // Without an explicit target, tapping the notification opens the activity this plugin is
      // attached to.
      if (notification.mainActivityName == null) {
        notification.mainActivityName = mActivityName;
      }
      HTAudioService.instance.notificationConfig(notification);
      // Replaces any earlier listener; each callback reports the playerId of the notification from
      // the most recent show call.
      HTAudioService.instance.setListener(new HTAudioService.ServiceListener() {
        @Override
        public void onPlayClick() {
          if (channel != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("playerId", notification.playerId);
            channel.invokeMethod("onPlayClick", map);
          }
        }

        @Override
        public void onPlayNextClick() {
          if (channel != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("playerId", notification.playerId);
            channel.invokeMethod("onPlayNext", map);
          }
        }

        @Override
        public void onPlayPreviousClick() {
          if (channel != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("playerId", notification.playerId);
            channel.invokeMethod("onPlayPrevious", map);
          }
        }
      });

      // Called after the content is stored, so the first foreground notification already shows it.
      HTAudioService.instance.createHTAudioService(mContext);
    }

  }

  void startService() {
    if (mContext != null) {
      mContext.startService(new Intent(mContext, HTAudioService.class));
    }
  }

  void stopService() {
    if (mContext != null) {
      mContext.stopService(new Intent(mContext, HTAudioService.class));
    }
  }

  void hideAudioNotification() {
    // Removes the notification but leaves the service running.
    if (HTAudioService.instance != null) {
      HTAudioService.instance.stopForeground();
    }
  }


  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    stopService();
    channel.setMethodCallHandler(null);
    channel = null;
    mContext = null;

  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    // The class name is kept across configuration changes, because those callbacks only reset
    // mActivity.
    mActivityName = binding.getActivity().getComponentName().getClassName();
    mActivity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    mActivity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    mActivity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    stopService();
    mActivity = null;
  }
}
