/*
 * Starts the app as a device would, for manual runs and as helpers for AppTest and HomeTest.
 * startDevice writes the device id, starts an AbadasServer on a fresh loopback port and points the
 * "uniservice.ws" property at it, so it must run before launch. launch builds MainActivity, and
 * follow walks through each activity that a screen starts until none starts another. start then
 * prints the screen reached, its visible texts and the latest toast.
 */
package com.demo.uniservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/* THE APP'S START, AS THE HOST DOES IT: the device (its id, the service setting pointed at the ABADAS
 * stand-in on loopback), MainActivity launched under Robolectric, each activity it starts followed, and the
 * screen reached printed with its texts and its last toast.
 * Run: mvn test -Dtest=AppStart [-Dce=ERDIS -Dcf=RSSMRA80A01H501U] (saved credentials, as "remember" leaves them)
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Written as the device's ANDROID_ID, so every launch within a run shows the server the same
     * device.
     */
    static final String DEVICE_ID = "uniservice-device-1";

    static AbadasServer startDevice() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        AbadasServer server = new AbadasServer();
        // Each call starts a new server on a port the system picks (port 0), and the caller has to
        // stop it.
        System.setProperty("uniservice.ws", server.url());
        return server;
    }

    static void saveCredentials(String codiceEnte, String codiceFiscale) {
        // commit() writes synchronously, so the credentials are stored before the next launch
        // reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences(Utilities.SHARED, Context.MODE_PRIVATE).edit()
                .putString(Utilities.DATA_CODICE_ENTE, codiceEnte).putString(Utilities.DATA_CODICE_FISCALE, codiceFiscale).commit();
    }

    /* Follows each of the app's activities that the given one starts, in turn: the controller of the last one.
     * Other intents (the system's permission requests) are passed over. */
    static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> controller) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent it returns, so each one is read only once.
        // setup() takes the new activity through create, start and resume, so the starts it makes
        // itself can be read on the next pass. For example, MainActivity starting LoginActivity
        // yields LoginActivity's controller; the earlier activities are left as they are.
        for (Intent next; (next = shadowOf(controller.get()).getNextStartedActivity()) != null; )
            if (next.getComponent() != null)
                controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        return controller;
    }

    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        return follow(Robolectric.buildActivity(MainActivity.class).setup());
    }

    @Test
    public void start() throws Exception {
        AbadasServer server = startDevice();
        if (System.getProperty("cf") != null)
            saveCredentials(System.getProperty("ce", ""), System.getProperty("cf"));
        Activity activity = launch().get();
        // isFinishing shows that the screen called finish, as the start does when it cannot
        // connect.
        System.out.println("Screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closed)" : ""));
        printTexts(activity.getWindow().getDecorView());
        System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        server.stop();
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // When the text is empty the hint is printed in brackets, and "[null]" when there is
            // no hint. isShown skips views that are hidden themselves or through an ancestor.
            System.out.println("  " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        // Walks the tree depth-first in child order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
