/*
 * Home screen shown after the sign-in. onCreate applies the saved language, asks the web service
 * for the user's data and the structure list, and stores both in Utilities, whose static state the
 * fragments then read. Only after that does it check the map service and the location permission.
 * The bottom navigation swaps fragments in the container, starting with the profile, and onPause
 * writes the application data back for the next start.
 */
package com.demo.uniservice;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.ExecutionException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

/* HOME ACTIVITY - opened after LOGIN: loads user data & structures,
 * shows PROFILE, STRUCTURES and SETTINGS from the bottom navigation.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before setContentView, so the chosen language is already applied when the
        // layout is inflated.
        Utilities.setAppLanguage(this, Utilities.LINGUA);

        setContentView(R.layout.activity_home);

        // Both calls share one try, so if the login call throws, the structures are never
        // requested. Any failure is only printed, and the screens then open with whatever
        // Utilities already held.
        try {
            // USER DATA & STRUCTURES FROM WEBSERVICE
            Utilities.storeApplicationData(Utilities.WSLogin(this));
            Utilities.storeStructures(Utilities.WSRetrieveStructures(this));
        } catch (JSONException | ExecutionException | InterruptedException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | InvalidKeySpecException | BadPaddingException e) {
            e.printStackTrace();
        }

        Utilities.checkMapService(this);
        Utilities.getLocationPermission(this);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        // Every selection builds a new fragment, even when the same item is picked again. Any id
        // other than structures or settings, nav_profile included, falls to the profile; returning
        // true marks the item as selected.
        navigation.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_structures)
                showFragment(new StructuresFragment());
            else if (item.getItemId() == R.id.nav_settings)
                showFragment(new SettingsFragment());
            else
                showFragment(new ProfileFragment());
            return true;
        });

        // ON RECREATE THE SHOWN FRAGMENT IS RESTORED
        if (savedInstanceState == null)
            showFragment(new ProfileFragment());
    }

    private void showFragment(Fragment fragment) {
        // commit() only schedules the swap, so the tests idle the main looper before they look up
        // the fragment in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    // SAVE APP DATA (LANGUAGE) FOR THE NEXT START
    @Override
    protected void onPause() {
        super.onPause();
        // This runs on every pause, recreation included, so a language chosen in the settings is
        // already saved when the next MainActivity reads it.
        Utilities.saveApplicationData(this);
    }
}
