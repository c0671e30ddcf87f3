package com.lanlera.reminders;

import android.app.NotificationManager;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * A phone refuses to silence the ringer (which turns Do Not Disturb on) unless the app has been
 * given notification policy access; Robolectric allows it. This shadow refuses it as the phone does.
 */
@Implements(AudioManager.class)
public class PolicyAudioManagerShadow extends ShadowAudioManager {
    @Implementation
    protected void setRingerMode(int ringerMode) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        if (ringerMode == AudioManager.RINGER_MODE_SILENT && !manager.isNotificationPolicyAccessGranted())
            throw new SecurityException("Not allowed to change Do Not Disturb state");
        super.setRingerMode(ringerMode);
    }
}
