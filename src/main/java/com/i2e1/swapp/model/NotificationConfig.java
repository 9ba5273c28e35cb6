/*
 * Collects the settings for one notification: icons, sound, vibration, id, target activity, texts,
 * auto-cancel, channel and extras. It starts from fixed defaults that setters can override. The
 * channel id is resolved once in the constructor through NotificationChannels and has no setter.
 */
package com.i2e1.swapp.model;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.i2e1.calredor.support.NotificationChannels;
import com.i2e1.swapp.R;

public class NotificationConfig {

    /**
     * Both icons are app resources with no setters here, so every config uses the same pair.
     */
    private int smallIcon = R.drawable.ic_notifications_white_24dp;
    private int largeIcon = R.mipmap.ic_launcher;
    private boolean soundEnabled = false;
    private boolean vibrationEnabled = false;
    /**
     * The default notification sound URI is looked up per instance. soundEnabled defaults to false
     * regardless.
     */
    private Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    /**
     * Every config gets the same id unless setNotificationId is called.
     */
    private int notificationId = 101;
    private Class targetActivity;
    private String contentTitle;
    private String contentText = "";
    /**
     * Starts as true.
     */
    private boolean autoCancel = true;
    private String channelId;//read only
    private String channelName = "";
    private Context context;
    /**
     * Stays null until setExtras is called.
     */
    private Bundle extras;

    public NotificationConfig(Context context) {
        // Delegates with a fixed channel name.
        this(context, "channel_id_linq");
    }

    /**
     * The name is used only to obtain channelId. The channelName field is not set from it and
     * stays "" until setChannelName is called.
     */
    public NotificationConfig(Context context, String channelName) {
        this.context = context;
        channelId = NotificationChannels.getValidChannelId(channelName);
    }

    public Context getContext() {
        return context;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public int getLargeIcon() {
        return largeIcon;
    }

    public Uri getSound() {
        return sound;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {this.soundEnabled = soundEnabled;}

    public boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public Class getTargetActivity() {
        return targetActivity;
    }

    public void setTargetActivity(Class targetActivity) {
        this.targetActivity = targetActivity;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentText() {
        return contentText;
    }

    public void setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
    }

    public boolean isAutoCancel() {
        return autoCancel;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public String getChannelId() {
        return channelId;
    }
}
