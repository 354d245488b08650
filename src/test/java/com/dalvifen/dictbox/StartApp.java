/*
 * A command-line entry point that runs the nested Run test through JUnitCore, prints each
 * failure's trace and exits with 0 on success or 1 on failure. Run starts the local app server on
 * stubs/appserver-data, points SERVER_URL at it and starts MainActivity. It waits until extraction
 * has finished and the app config has arrived, then prints the shown texts of the window's views
 * depth-first.
 */
package com.dalvifen.dictbox;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvifen.dictbox.appserver.LocalAppServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app under Robolectric on a fresh install: the app's server replacement on
 * stubs/appserver-data with SERVER_URL pointed at it, the real DictBoxApp, then MainActivity through
 * its lifecycle; prints the texts its main screen shows.
 * mvn -q test-compile exec:java -Dexec.mainClass=com.dalvifen.dictbox.StartApp -Dexec.classpathScope=test
 */
public class StartApp {

    public static void main(String[] args) {
        // Set before JUnitCore starts the runner, so Robolectric instruments the Android jars
        // itself rather than using preinstrumented ones.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            LocalAppServer server = LocalAppServer.start(new File("stubs/appserver-data"));
            // Set before the activity is built, so the app's server requests go to the local
            // server.
            AppConstants.SERVER_URL = server.getBaseUrl();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Also waits for the config that the app stores from the server, so the printed screen
            // reflects it.
            TestSupport.waitUntil(() -> DictBoxApp.getInstance().dictsExtractionTask == null
                    && DictBoxApp.getRootJson().has(AppConstants.APP_CONFIG_KEY));
            System.out.println("Main screen of " + activity.getString(com.dalvifen.dictboxku.R.string.app_name) + ":");
            print(activity.getWindow().getDecorView());
            server.stop();
        }

        /**
         * Depth-first, in child order. A view that isn't shown is skipped with all its children.
         * Non-empty text prints indented, and an empty EditText prints its hint in brackets.
         */
        static void print(View view) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                if (text.getText().length() > 0) {
                    System.out.println("  " + text.getText());
                } else if (view instanceof EditText && text.getHint() != null) {
                    System.out.println("  [" + text.getHint() + "]");
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
