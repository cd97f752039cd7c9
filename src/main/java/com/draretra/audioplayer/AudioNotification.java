/*
 * Holds the content and button state for the media notification, built from a method-channel
 * argument map by fromJson. Each key that is present overwrites its field, and absent keys keep
 * the defaults: empty title and subTitle, null strings, false flags and zero times. coverToBitmap
 * is never read from the map and is filled in later from coverUrl.
 */
package com.draretra.audioplayer;

import android.graphics.Bitmap;

import java.util.Map;

public class AudioNotification {
    String playerId;
    String mainActivityName;
    boolean onlyOneMode;
    String title  = "";
    String subTitle = "";
    String coverUrl;
    /**
     * Set by HTAudioService.loadBitmap once coverUrl has downloaded, and null until then.
     */
    Bitmap coverToBitmap;
    boolean isPlaying;
    boolean hasNext;
    boolean hasPrevious;
    int positionInSecond;
    int durationInSecond;

    /**
     * Each Boolean or int key must hold a non-null Boolean or Integer: a present key with a null
     * value throws NullPointerException on unboxing, and a value of another type, such as a Long,
     * throws ClassCastException. A null string value is allowed and overwrites the empty default.
     */
    static AudioNotification fromJson(Map<String, Object> arguments) {
        AudioNotification notification = new AudioNotification();
        if (arguments.containsKey("playerId")){
            notification.playerId = (String) arguments.get("playerId");
        }
        if (arguments.containsKey("title")){
            notification.title = (String) arguments.get("title");
        }
        if (arguments.containsKey("subTitle")){
            notification.subTitle = (String) arguments.get("subTitle");
        }
        if (arguments.containsKey("coverUrl")){
            notification.coverUrl = (String) arguments.get("coverUrl");
        }
        if (arguments.containsKey("isPlaying")){
            notification.isPlaying = (Boolean)arguments.get("isPlaying");
        }

        if (arguments.containsKey("hasNext")){
            notification.hasNext = (Boolean) arguments.get("hasNext");
        }

        if (arguments.containsKey("hasPrevious")){
            notification.hasPrevious = (Boolean) arguments.get("hasPrevious");
        }

        if (arguments.containsKey("durationInSecond")){
            notification.durationInSecond = (int) arguments.get("durationInSecond");
        }

        if (arguments.containsKey("positionInSecond")){
            notification.positionInSecond = (int) arguments.get("positionInSecond");
        }
        if (arguments.containsKey("mainActivityName")){
            notification.mainActivityName = (String) arguments.get("mainActivityName");
        }

        if (arguments.containsKey("onlyOneMode")){
            notification.onlyOneMode = (Boolean) arguments.get("onlyOneMode");
        }

        return notification;
    }
}
