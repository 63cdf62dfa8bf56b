/*
 * Boots the app from its launcher under Robolectric on a 360x640 dp screen against the stub
 * server, moves to the screen the launcher opens, prints that screen's visible texts and saves a
 * PNG of its window.
 */
package com.valrenix.afrimus;

import android.app.Activity;
import android.os.Looper;

import com.valrenix.afrimus.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: brings up the backend stand-in, runs the launcher under Robolectric, follows the
 * activity it opens, prints the texts on screen and draws the window into target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    /**
     * Host.server() comes first so that the app's URLs point at the running server before any
     * activity sends a request.
     */
    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in at " + Host.server().baseUrl());
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().visible().get();
        System.out.println("launcher: " + Host.texts(splash.getWindow().getDecorView()));
        // Advances the main looper's clock by six seconds, so that work the launcher posted with a
        // delay up to then runs before its started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Activity screen = Host.follow(splash);
        // A condition that is already true runs exactly one 20 ms slice of the looper, so the new
        // screen's first answers can land.
        Host.idleUntil(() -> true);
        System.out.println("screen: " + screen.getClass().getSimpleName());
        for (String text : Host.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        // The PNG goes to target/start.png, and the write fails if no target directory exists.
        System.out.println("drawn: " + Host.draw(screen, "start"));
    }
}
