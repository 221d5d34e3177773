/*
 * Robolectric tests of the home screen, reached by launching with MARIO's saved credentials
 * against a new AbadasServer. @Before clears the Utilities static fields that an earlier test may
 * have filled. show clicks a bottom-navigation item, idles and returns the fragment in the
 * container. map goes one level further, into the structures fragment's child map fragment, whose
 * view holds one TextView per marker; the tests treat these as the markers.
 */
package com.demo.uniservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/* Home and its screens (profile, structures map, settings), after a start with saved credentials against
 * the ABADAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private AbadasServer server;

    @Before
    public void startDevice() throws Exception {
        server = AppStart.startDevice();
        // These Utilities fields are static and can keep values from an earlier test, which could
        // let a check pass without this run setting them.
        Utilities.NOME = "";
        Utilities.STRUTTURE.clear();
        Utilities.LOCATION = null;
    }

    @After
    public void stopService() {
        server.stop();
    }

    private static ActivityController<? extends Activity> home(boolean locationAllowed) throws Exception {
        // The permissions are granted before the launch, so the location permission is already
        // there when HomeActivity checks for it.
        if (locationAllowed)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppStart.saveCredentials(AppTest.CE, AppTest.MARIO);
        ActivityController<? extends Activity> home = AppStart.launch();
        // Saved credentials for a user whose device is already associated lead straight to
        // HomeActivity, skipping the login.
        assertTrue(home.get() instanceof HomeActivity);
        return home;
    }

    private static Fragment show(Activity home, int item) {
        // The menu item's view carries the menu id, so clicking it goes through the navigation
        // listener. The idle lets the fragment commit run before the container is read.
        home.findViewById(item).performClick();
        AppTest.idle();
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static ViewGroup map(Activity home) {
        // The map fragment is the structures fragment's child, so it is found in its child
        // fragment manager, not the activity's.
        return (ViewGroup) show(home, R.id.nav_structures).getChildFragmentManager().findFragmentById(R.id.map_fragment).getView();
    }

    @Test
    public void homeLoadsTheUserAndTheStructuresAndTheProfileShowsTheUser() throws Exception {
        Activity home = home(false).get();

        // The balance, like the names below, comes from the login answer for MARIO; the keys are
        // the structure groups of the list answer.
        assertEquals(12.5f, Utilities.SALDO, 0f);
        assertEquals(new HashSet<>(Arrays.asList("Mense", "Residenze")), Utilities.STRUTTURE.keySet());
        assertTrue(show(home, R.id.nav_profile) instanceof ProfileFragment);
        assertEquals("Mario", AppTest.text(home, R.id.profile_name));
        assertEquals("Rossi", AppTest.text(home, R.id.profile_surname));
        assertEquals(AppTest.MARIO, AppTest.text(home, R.id.profile_CF));
        assertEquals(AppTest.CE, AppTest.text(home, R.id.profile_CE));
    }

    @Test
    public void eachStructureWithCoordinatesIsAMarkerThatLeadsToTheNavigation() throws Exception {
        Activity home = home(true).get();
        ViewGroup map = map(home);
        // A second idle lets the markers added after the map is shown appear.
        AppTest.idle();

        // "Mensa Montedago" has no coordinates
        assertEquals(2, map.getChildCount());
        TextView mensa = (TextView) map.getChildAt(0);
        // The marker order is not fixed, so the test picks Mensa Cappuccini by its text.
        if (!mensa.getText().toString().equals("Mensa Cappuccini")) mensa = (TextView) map.getChildAt(1);
        assertEquals("Mensa Cappuccini", mensa.getText().toString());
        float[] marker = new float[3];
        float[] colore = new float[3];
        // Only the hue is compared, with a 1-degree tolerance, so the marker colour may differ
        // from #D32F2F in saturation and brightness.
        Color.colorToHSV(((android.graphics.drawable.ColorDrawable) mensa.getBackground()).getColor(), marker);
        Color.colorToHSV(Color.parseColor("#D32F2F"), colore);
        assertEquals(colore[0], marker[0], 1f);

        mensa.performClick();
        AppTest.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Mensa Cappuccini", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // A marker's dialog shows the structure's name as its title and "M01" from its data as the
        // message. The negative button only closes it.
        assertEquals("M01", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTest.idle();
        assertFalse(dialog.isShowing());

        mensa.performClick();
        AppTest.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        // The positive button starts an ACTION_VIEW intent with the marker's latitude and
        // longitude, aimed at the Google Maps package.
        Intent navigation = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals("google.navigation:q=43.6169,13.5137", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
    }

    @Test
    public void theMapKeepsTheLastKnownLocation() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(43.61);
        location.setLongitude(13.52);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The last known GPS fix is set before the launch, so the map can read it.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        map(home(true).get());

        // THE LOCATION IS FETCHED ON A BACKGROUND THREAD
        for (int i = 0; i < 500 && Utilities.LOCATION == null; i++) {
            Thread.sleep(10);
            AppTest.idle();
        }
        assertNotNull(Utilities.LOCATION);
        // The stored LatLng has to equal the location given, within 1e-9 degrees.
        assertEquals(43.61, Utilities.LOCATION.latitude, 1e-9);
        assertEquals(13.52, Utilities.LOCATION.longitude, 1e-9);
    }

    @Test
    public void withGpsOffAndNoLocationPermissionTheMapWarnsAndStillShowsTheStructures() throws Exception {
        // GPS is off, and home(false) grants no location permission.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity home = home(false).get();
        ViewGroup map = map(home);
        AppTest.idle();

        assertEquals(home.getString(R.string.GPS), ShadowToast.getTextOfLatestToast());
        assertEquals(2, map.getChildCount());
        // With neither a GPS fix nor permission, LOCATION stays null, yet both markers are still
        // drawn.
        assertNull(Utilities.LOCATION);
    }

    @Test
    public void englishIsAppliedAtOnceAndKeptForTheNextStart() throws Exception {
        ActivityController<? extends Activity> home = home(false);
        Activity italian = home.get();
        SettingsFragment settings = (SettingsFragment) show(italian, R.id.nav_settings);

        // callChangeListener only calls the preference's change listener with "en"; the preference
        // does not store the value itself.
        settings.findPreference("lang_select").callChangeListener("en");
        AppTest.idle();
        assertEquals("en", Utilities.LINGUA);
        // A new instance behind the same controller shows that the activity was recreated, and the
        // menu titles show that English is in use.
        assertNotSame(italian, home.get());
        assertEquals("Profile", ((BottomNavigationView) home.get().findViewById(R.id.navigation)).getMenu()
                .findItem(R.id.nav_profile).getTitle().toString());

        // LINGUA is blanked so that the check below proves MainActivity read "en" from what
        // onPause saved during the recreation.
        Utilities.LINGUA = "";
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("en", Utilities.LINGUA);
    }
}
