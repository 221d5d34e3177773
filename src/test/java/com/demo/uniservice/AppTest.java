/*
 * Robolectric tests of the start and the sign-in, run against a new AbadasServer that @Before
 * starts and @After stops. The helpers launch through AppStart, fill the login form, click, and
 * idle the main looper so that posted work runs. The tests then read the latest toast, the
 * SharedPreferences and the activity that AppStart.follow reaches. Utilities' static fields are
 * not reset here.
 */
package com.demo.uniservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/* Start, login, new device association and permissions, from MainActivity against the ABADAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * CE and MARIO are package-visible for HomeTest. The tests rely on MARIO already having this
     * device associated, on GIULIA having none, so that her login offers the association, and on
     * UNKNOWN matching no user.
     */
    static final String CE = "ERDIS";
    static final String MARIO = "RSSMRA80A01H501U";
    private static final String GIULIA = "BNCGLI95C41D612T";
    private static final String UNKNOWN = "XXXXXX00X00X000X";

    private AbadasServer server;

    @Before
    public void startDevice() throws Exception {
        server = AppStart.startDevice();
    }

    @After
    public void stopService() {
        server.stop();
    }

    static void idle() {
        // Runs only the main-looper tasks due now; delayed ones need idleFor, as the closing tests
        // use.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Utilities.SHARED, Context.MODE_PRIVATE);
    }

    static String text(Activity activity, int id) {
        // The view with this id must be a TextView or a subclass such as EditText, or the cast
        // throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * This returns the login screen's own controller, not the screen reached; callers pass it to
     * AppStart.follow. It needs no saved credentials, since launch must stop at LoginActivity for
     * the fields to exist.
     */
    private static ActivityController<? extends Activity> login(String codiceEnte, String codiceFiscale, boolean remember) throws Exception {
        ActivityController<? extends Activity> controller = AppStart.launch();
        Activity login = controller.get();
        ((TextView) login.findViewById(R.id.codice_ente)).setText(codiceEnte);
        ((TextView) login.findViewById(R.id.codice_fiscale)).setText(codiceFiscale);
        ((CheckBox) login.findViewById(R.id.remember)).setChecked(remember);
        login.findViewById(R.id.login_button).performClick();
        // Without this idle, the toasts, dialogs and starts posted by the click would not have
        // happened yet.
        idle();
        return controller;
    }

    @Test
    public void withoutTheServiceTheStartShowsConnectionErrorAndCloses() throws Exception {
        // The port is bound and then closed when the try ends, so the URL points at a loopback
        // port where nothing listens and the connection is refused. The server from @Before still
        // runs but is no longer used.
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("uniservice.ws", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + unused.getLocalPort() + "/");
        }
        // Built without follow, so any start would still be queued and the null check at the end
        // is meaningful.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(main.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theStartOpensLoginOrHomeBySavedCredentials() throws Exception {
        // Robolectric begins each test with empty preferences, so this first launch finds no
        // credentials.
        Activity first = AppStart.launch().get();
        assertTrue(first instanceof LoginActivity);
        assertEquals("", text(first, R.id.codice_fiscale));

        AppStart.saveCredentials(CE, MARIO);
        assertTrue(AppStart.launch().get() instanceof HomeActivity);

        // Saved credentials that the server refuses come back in the login fields with remember
        // checked.
        AppStart.saveCredentials(CE, UNKNOWN);
        Activity refused = AppStart.launch().get();
        assertTrue(refused instanceof LoginActivity);
        assertEquals(CE, text(refused, R.id.codice_ente));
        assertEquals(UNKNOWN, text(refused, R.id.codice_fiscale));
        assertTrue(((CheckBox) refused.findViewById(R.id.remember)).isChecked());
    }

    @Test
    public void loginOpensHomeAndRememberSavesOrClearsTheCredentials() throws Exception {
        // The spaces around the typed values are gone in the saved ones, so the login trims its
        // input.
        assertTrue(AppStart.follow(login(" " + CE + " ", MARIO + " ", true)).get() instanceof HomeActivity);
        assertEquals(CE, saved().getString(Utilities.DATA_CODICE_ENTE, null));
        assertEquals(MARIO, saved().getString(Utilities.DATA_CODICE_FISCALE, null));

        // The language key put here is also gone after a login without remember, so the
        // preferences end up wholly empty, not just without the credentials.
        saved().edit().clear().putString(Utilities.DATA_LINGUA, "en").commit();
        assertTrue(AppStart.follow(login(CE, MARIO, false)).get() instanceof HomeActivity);
        assertTrue(saved().getAll().isEmpty());
    }

    @Test
    public void anEmptyFieldAsksForTheDataWithoutARequest() throws Exception {
        // A field holding only a space counts as empty.
        Activity login = login(CE, " ", false).get();

        assertEquals(login.getString(R.string.missing_data), ShadowToast.getTextOfLatestToast());
        // Exactly one toast shows that no request error followed the missing-data message.
        assertEquals(1, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(login.isFinishing());
    }

    @Test
    public void anUnknownUserGetsTheErrorAndTheAppClosesAfterAMoment() throws Exception {
        Activity login = login(CE, UNKNOWN, false).get();

        assertEquals(login.getString(R.string.app_failure), ShadowToast.getTextOfLatestToast());
        // The screen is still open 1400 ms after the click and finished by 1600 ms, so the closing
        // delay lies between those two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertFalse(login.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(login.isFinishing());
    }

    @Test
    public void theServiceMessagesAreShownOneALine() throws Exception {
        LoginActivity login = (LoginActivity) AppStart.launch().get();
        // Calls checkErrors directly: the Text of each message goes on its own line of a single
        // toast.
        Utilities.checkErrors(Utilities.ReturnCode.NessunDispositivoAssociato, login,
                new JSONObject("{\"Messages\": [{\"Text\": \"Primo\"}, {\"Text\": \"Secondo\"}]}"));
        assertEquals("Primo\nSecondo", ShadowToast.getTextOfLatestToast());
    }

    /* Confirms the association that the login offers, and answers the OTP dialog: the last toast. */
    private static String associate(boolean withPrintedOtp) {
        PrintStream out = System.out;
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        // The server prints the OTP to System.out, so the output is captured during the click. The
        // finally puts System.out back even if the click throws.
        System.setOut(new PrintStream(mail, true));
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        } finally {
            System.setOut(out);
        }
        // Matches the server's printed line, "OTP " followed by six digits.
        Matcher otp = Pattern.compile("OTP (\\d{6})").matcher(mail.toString());
        assertTrue(otp.find());
        // The OTP dialog is a platform android.app.AlertDialog, so it is found through
        // ShadowAlertDialog rather than ShadowDialog.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.otp_input)).setText(withPrintedOtp ? otp.group(1) : "x" + otp.group(1));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aNewDeviceIsAssociatedWithThePrintedOtpOnly() throws Exception {
        ActivityController<? extends Activity> controller = login(CE, GIULIA, false);

        assertEquals(controller.get().getString(R.string.system_error), associate(false));
        // After a wrong OTP the app shows the system error and starts the login again.
        assertTrue(AppStart.follow(controller).get() instanceof LoginActivity);

        // follow did not reassign controller, so this clicks the first login screen, whose fields
        // still hold GIULIA's data. Its next start is read afresh below, and the association
        // request produces a new code.
        controller.get().findViewById(R.id.login_button).performClick();
        idle();
        associate(true);
        assertTrue(AppStart.follow(controller).get() instanceof HomeActivity);
        // NOME comes from the login answer, once the association has made this device the user's
        // own.
        assertEquals("Giulia", Utilities.NOME);
    }

    @Test
    public void aDeniedPermissionClosesTheApp() throws Exception {
        LoginActivity login = (LoginActivity) AppStart.launch().get();
        // On start the login screen asks first for READ_PHONE_STATE.
        String[] requested = shadowOf(login).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, requested[0]);

        // A granted result leaves the screen open; a denied one shows the message and finishes it.
        login.onRequestPermissionsResult(0, requested, new int[] { PackageManager.PERMISSION_GRANTED });
        assertFalse(login.isFinishing());
        login.onRequestPermissionsResult(0, requested, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(login.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }
}
