package com.zalralor.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.sun.net.httpserver.HttpServer;
import com.zalralor.stubs.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The host: Robolectric as the device and its home screen. Adds the widget, starts and hands on the service
 * intents that the app sends, decodes every stream, and clicks the widget's views. As the start command
 * ({@code -Dsteps="play next row 3 logo"}, {@code -Dfeedonly=true}) it prints what the widget shows after
 * each step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetHost.HomeScreen.class, WidgetHost.System.class})
public class WidgetHost {
    static HttpServer server;
    Application app;
    int widgetId;
    ServiceController<MoroWidgetUpdateService> service;
    private int startId;

    /** The home screen's part: an update addressed to the provider reaches its widgets. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        public void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** A system of the app's target SDK: below 21, implicit service intents are delivered. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class System extends ShadowContextImpl {
        @Override
        @Implementation
        protected void validateServiceIntent(Intent intent) {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
                super.validateServiceIntent(intent);
            }
        }
    }

    /** Serves the feed (once for the run), then adds the widget; feedOnly installs the configuration without music. */
    public WidgetHost start(boolean feedOnly) throws Exception {
        if (server == null) {
            server = FeedServer.start(new File("stubs/feed"));
        }
        app = RuntimeEnvironment.getApplication();
        if (feedOnly) {
            Files.copy(new File("stubs/feedonly_config.json").toPath(), new File(app.getFilesDir(), "config.json").toPath());
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 500));
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MoroWidgetProvider.class, R.layout.morowidget_provider);
        settle(150);
        return this;
    }

    /** Hands each started service intent to the one running instance of the service it names. */
    void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            if (!name.equals(MoroWidgetUpdateService.class.getName())) {
                throw new IllegalStateException("No such service: " + name);
            }
            if (service == null) {
                // As the system, onStartCommand follows onCreate before the main looper runs what onCreate posted.
                service = Robolectric.buildService(MoroWidgetUpdateService.class, intent);
                service.get().onCreate();
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }

    /** Lets the app work for a while: service intents, the main looper, and time for fetches and the player. */
    public void settle() throws InterruptedException {
        settle(40);
    }

    private void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    public View widget() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    public String text(int id) {
        return ((TextView) widget().findViewById(id)).getText().toString();
    }

    public boolean shown(int id) {
        return widget().findViewById(id).getVisibility() == View.VISIBLE;
    }

    public ViewGroup rows() {
        return widget().findViewById(R.id.activity_wrapper);
    }

    /** Clicks a view of the widget and lets the app answer; returns the activity intent it started, if any. */
    public Intent click(View view) throws InterruptedException {
        view.performClick();
        settle();
        return shadowOf(app).getNextStartedActivity();
    }

    public Intent press(String step, int row) throws InterruptedException {
        switch (step) {
            case "play": return click(widget().findViewById(shown(R.id.pause_button) ? R.id.pause_button : R.id.play_button));
            case "next": return click(widget().findViewById(R.id.next_button));
            case "prev": return click(widget().findViewById(R.id.prev_button));
            case "official": return click(widget().findViewById(R.id.official_activity_button));
            case "user": return click(widget().findViewById(R.id.user_activity_button));
            case "refresh": return click(widget().findViewById(R.id.refresh_button));
            case "logo": return click(widget().findViewById(R.id.logo));
            case "row": return click(rows().getChildAt(row - 1).findViewById(R.id.activity_content));
            default: throw new IllegalArgumentException("Unknown step: " + step);
        }
    }

    private void print(String step, Intent started) {
        StringBuilder out = new StringBuilder("== " + step + "\n");
        if (widget().findViewById(R.id.play_button) == null) {
            out.append("feed-only: ").append(text(R.id.artist_name)).append('\n');
        } else {
            out.append("track: ").append(text(R.id.track_title)).append(" | ").append(text(R.id.artist_name))
                    .append(" | ").append(text(R.id.album_name)).append("\nplay ").append(shown(R.id.play_button))
                    .append(", pause ").append(shown(R.id.pause_button)).append(", progress ")
                    .append(shown(R.id.progress_container)).append('\n');
        }
        out.append("tabs: ").append(text(R.id.user_activity_button)).append(" / ")
                .append(text(R.id.official_activity_button)).append('\n');
        for (int i = 0; i < rows().getChildCount(); i++) {
            View row = rows().getChildAt(i);
            TextView nickname = row.findViewById(R.id.nickname);
            out.append("row ").append(i + 1).append(": ")
                    .append(nickname.getVisibility() == View.VISIBLE ? nickname.getText() + ": " : "")
                    .append(((TextView) row.findViewById(R.id.activity_content)).getText()).append('\n');
        }
        if (started != null) {
            out.append("started: ").append(started.getComponent().getClassName()).append(' ')
                    .append(started.getExtras() == null ? "" : started.getExtras().toString()).append('\n');
        }
        java.lang.System.out.print(out);
    }

    @Test
    public void run() throws Exception {
        start(Boolean.getBoolean("feedonly"));
        print("setup", null);
        String[] steps = java.lang.System.getProperty("steps", "").trim().split("\\s+");
        for (int i = 0; i < steps.length; i++) {
            if (steps[i].isEmpty()) {
                continue;
            }
            boolean row = steps[i].equals("row");
            String step = row ? "row " + steps[i + 1] : steps[i];
            print(step, press(steps[i], row ? Integer.parseInt(steps[++i]) : 0));
        }
        service.destroy();
    }
}
