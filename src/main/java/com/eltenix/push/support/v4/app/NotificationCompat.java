/*
 * Builds notifications through a small builder that works across platform versions. A static
 * initializer picks one implementation by SDK level, and Builder.build hands the builder to it.
 * Jelly Bean and later go through JellybeanNotificationBuilder with styles; Ice Cream Sandwich and
 * Honeycomb copy fields into the platform Notification.Builder; older systems fill the legacy
 * Notification with setLatestEventInfo. Builder keeps title, text and intent in its own fields,
 * and icon, flags and timestamp in a Notification created with it, while a Style points back at
 * the builder that owns it.
 */
package com.eltenix.push.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;

public final class NotificationCompat {
    /**
     * Chosen once when the class loads and shared by every Builder.
     */
    private static NotificationImpl instance;

    static {
        // The checks run from newest to oldest, so a device gets the newest implementation its
        // level allows. For example, SDK 15 fails the Jelly Bean check and gets
        // IceCreamSandwichImpl.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            instance = new JellybeanImpl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            instance = new IceCreamSandwichImpl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            instance = new HoneycombImpl();
        } else {
            instance = new BaseImpl();
        }
    }

    /**
     * Carries no picture or text of its own, so JellybeanImpl passes only nulls for it.
     */
    public static final class BigPictureStyle extends Style {
    }

    public static final class BigTextStyle extends Style {
        CharSequence bigText;

        public final BigTextStyle bigText(CharSequence cs) {
            this.bigText = cs;
            return this;
        }
    }

    public static final class Builder {
        /**
         * Nothing in this class adds to this list. JellybeanImpl turns each entry into an empty
         * action.
         */
        ArrayList<Object> actions = new ArrayList<Object>();
        Context context;
        CharSequence contentText;
        PendingIntent contentIntent;
        CharSequence contentTitle;
        /**
         * Holds the icon, flags and timestamp. BaseImpl returns this same object, so on old
         * systems build hands back the builder's own instance.
         */
        Notification notification = new Notification();
        int priority;
        Style style;

        public Builder(Context context) {
            this.context = context;
            // The timestamp is taken when the builder is created, not when build runs.
            this.notification.when = System.currentTimeMillis();
            this.notification.audioStreamType = Notification.STREAM_DEFAULT;
            this.priority = Notification.PRIORITY_DEFAULT;
        }

        public final Builder setSmallIcon(int icon) {
            this.notification.icon = icon;
            return this;
        }

        public final Builder setContentTitle(CharSequence title) {
            this.contentTitle = title;
            return this;
        }

        public final Builder setContentText(CharSequence text) {
            this.contentText = text;
            return this;
        }

        public final Builder setContentIntent(PendingIntent intent) {
            this.contentIntent = intent;
            return this;
        }

        /**
         * Sets or clears only FLAG_AUTO_CANCEL and leaves the other flag bits as they are.
         */
        public final Builder setAutoCancel(boolean autoCancel) {
            if (autoCancel) {
                this.notification.flags |= Notification.FLAG_AUTO_CANCEL;
            } else {
                this.notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
            }
            return this;
        }

        /**
         * Because the style field is assigned before the back-reference, the nested setStyle call
         * finds this.style equal to style and returns at once, so the recursion ends after one
         * level. Passing a style owned by another builder moves its back-reference here, while the
         * other builder still holds the same object. Passing null clears the style.
         */
        public final Builder setStyle(Style style) {
            if (this.style != style) {
                this.style = style;
                if (this.style != null) {
                    if (style.builder != this) {
                        style.builder = this;
                        if (style.builder != null) {
                            style.builder.setStyle(style);
                        }
                    }
                }
            }
            return this;
        }

        /**
         * Each call builds from the current fields. On the legacy path it returns the same mutable
         * object every time.
         */
        public final Notification build() {
            return NotificationCompat.instance.build(this);
        }
    }

    static final class IceCreamSandwichImpl implements NotificationImpl {
        @Override
        public final Notification build(Builder b) {
            Context context = b.context;
            Notification notification = b.notification;
            CharSequence contentTitle = b.contentTitle;
            CharSequence contentText = b.contentText;
            PendingIntent contentIntent = b.contentIntent;
            // Only the legacy fields, title, text and intent are carried over, and the style and
            // actions are ignored. setProgress(0, 0, false) shows no bar and is the only
            // difference from HoneycombImpl.
            return new Notification.Builder(context).setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, null).setSound(notification.sound, notification.audioStreamType).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults).setContentTitle(contentTitle).setContentText(contentText).setContentInfo(null).setContentIntent(contentIntent).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setLargeIcon((Bitmap) null).setNumber(0).setProgress(0, 0, false).getNotification();
        }
    }

    static final class HoneycombImpl implements NotificationImpl {
        @Override
        public final Notification build(Builder b) {
            Context context = b.context;
            Notification notification = b.notification;
            CharSequence contentTitle = b.contentTitle;
            CharSequence contentText = b.contentText;
            PendingIntent contentIntent = b.contentIntent;
            // getNotification is used here because build() needs API 16.
            return new Notification.Builder(context).setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, null).setSound(notification.sound, notification.audioStreamType).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults).setContentTitle(contentTitle).setContentText(contentText).setContentInfo(null).setContentIntent(contentIntent).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setLargeIcon((Bitmap) null).setNumber(0).getNotification();
        }
    }

    static final class JellybeanImpl implements NotificationImpl {
        @Override
        public final Notification build(Builder b) {
            Context context = b.context;
            // Only the legacy notification, title, text and content intent are passed; the
            // remaining arguments are null, 0 or false.
            JellybeanNotificationBuilder jbBuilder = new JellybeanNotificationBuilder(context, b.notification, b.contentTitle, b.contentText, null, null, 0, b.contentIntent, null, null, 0, 0, false, false, 0, null);
            // Actions contribute only a count: each entry adds an action with no icon, title or
            // intent.
            Iterator actions = b.actions.iterator();
            while (actions.hasNext()) {
                actions.next();
                jbBuilder.addAction(0, null, null);
            }
            // BigTextStyle passes its text and InboxStyle passes its lines, while BigPictureStyle
            // passes only nulls. Any other Style subclass is ignored.
            if (b.style != null) {
                if (b.style instanceof BigTextStyle) {
                    BigTextStyle style = (BigTextStyle) b.style;
                    jbBuilder.addBigTextStyle(null, false, null, style.bigText);
                } else if (b.style instanceof InboxStyle) {
                    InboxStyle style = (InboxStyle) b.style;
                    jbBuilder.addInboxStyle(null, false, null, style.lines);
                } else if (b.style instanceof BigPictureStyle) {
                    jbBuilder.addBigPictureStyle((CharSequence) null, false, (CharSequence) null, (Bitmap) null);
                }
            }
            return jbBuilder.build();
        }
    }

    public static final class InboxStyle extends Style {
        ArrayList<CharSequence> lines = new ArrayList<CharSequence>();
    }

    interface NotificationImpl {
        Notification build(Builder builder);
    }

    public abstract static class Style {
        /**
         * Set by Builder.setStyle to the builder that most recently took this style.
         */
        Builder builder;
        boolean summaryTextSet = false;
    }

    static final class BaseImpl implements NotificationImpl {
        @Override
        public final Notification build(Builder b) {
            Notification notification = b.notification;
            // The builder's own Notification is filled in place and returned, so style and actions
            // are dropped on these systems.
            notification.setLatestEventInfo(b.context, b.contentTitle, b.contentText, b.contentIntent);
            return notification;
        }
    }
}
