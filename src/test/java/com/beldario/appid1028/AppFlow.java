/*
 * Steps through an app's activities under Robolectric the way the system would. launch builds one
 * activity and takes it through setup. nextStarted runs the main looper until the application
 * records another started intent. follow alternates the two and hands each new activity, with its
 * screen index, to an optional Visitor.
 */
package com.beldario.appid1028;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs activities as the system would: each one through its lifecycle, then the one it starts. */
public final class AppFlow {
    private AppFlow() {
    }

    /** Creates, starts and resumes the activity of the intent. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component, and its class is loaded reflectively by
        // name.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper (and waits for background tasks) until an activity is started, or null. */
    public static Intent nextStarted(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Idling runs queued main-thread work, which may start the next activity that the
            // following line picks up; the 50 ms sleep lets background threads post more work.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Follows the started activities from the first intent until one starts no other. */
    public static Activity follow(Intent intent, long timeoutMillis, Visitor visitor) throws Exception {
        Activity activity = null;
        // The flow stops when no activity is started within the timeout, or after six screens at
        // most, e.g. a splash followed by five more.
        for (int screen = 0; intent != null && screen < 6; screen++) {
            activity = launch(intent);
            if (visitor != null) {
                visitor.visit(screen, activity);
            }
            intent = nextStarted(timeoutMillis);
        }
        return activity;
    }

    public interface Visitor {
        void visit(int screen, Activity activity) throws Exception;
    }
}
