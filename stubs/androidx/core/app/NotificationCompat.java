/*
 * Stand-in for androidx.core.app.NotificationCompat, which is not served here. It holds only the
 * members this app calls and hands each on to android.app.Notification.Builder, so the
 * notification is really built.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {
    public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;
    public static final int DEFAULT_SOUND = Notification.DEFAULT_SOUND;
    public static final int DEFAULT_VIBRATE = Notification.DEFAULT_VIBRATE;
    public static final int DEFAULT_LIGHTS = Notification.DEFAULT_LIGHTS;

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

        public Builder setOngoing(boolean ongoing) { builder.setOngoing(ongoing); return this; }

        public Builder setTicker(CharSequence ticker) { builder.setTicker(ticker); return this; }

        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }

        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }

        public Builder setSubText(CharSequence text) { builder.setSubText(text); return this; }

        public Builder setPriority(int priority) { builder.setPriority(priority); return this; }

        public Builder setLargeIcon(Bitmap icon) { builder.setLargeIcon(icon); return this; }

        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }

        public Builder setDefaults(int defaults) { builder.setDefaults(defaults); return this; }

        public Builder setWhen(long when) { builder.setWhen(when); return this; }

        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        /**
         * Takes only InboxStyle, where the library's setStyle takes any NotificationCompat.Style.
         */
        public Builder setStyle(InboxStyle style) { builder.setStyle(style.style); return this; }

        public Notification build() { return builder.build(); }
    }

    /**
     * Extends nothing here, while the library's InboxStyle extends NotificationCompat.Style.
     */
    public static class InboxStyle {
        final Notification.InboxStyle style = new Notification.InboxStyle();

        public InboxStyle setBigContentTitle(CharSequence title) { style.setBigContentTitle(title); return this; }

        public InboxStyle addLine(CharSequence line) { style.addLine(line); return this; }
    }
}
