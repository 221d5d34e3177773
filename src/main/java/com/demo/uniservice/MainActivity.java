/*
 * Startup screen with no layout that restores the saved codes, language and device id into
 * Utilities, checks the web service connection, then routes to HomeActivity or LoginActivity. The
 * order is fixed: load data, verify the connection, then check the login. A failure in either
 * network step shows connection_error and closes the app.
 */
package com.demo.uniservice;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.ExecutionException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/* MAIN ACTIVITY - stub activity to provide a quick LOGIN on initial load.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Preferences file named by Utilities.SHARED; it is only read here, in loadApplicationData.
     */
    private SharedPreferences shared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ALWAYS LIGHT MODE!
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // LOAD SAVED PREFERENCES
        shared = getSharedPreferences(Utilities.SHARED, MODE_PRIVATE);

        // Must run before checkLogin, which tests the restored codes and logs in with them.
        loadApplicationData();

        // VERIFY CONNECTION BEFORE LOGGING IN
        try {
            Utilities.WSVerifyConnection(this);
        } catch (JSONException | InvalidKeySpecException | NoSuchAlgorithmException | BadPaddingException | ExecutionException | NoSuchPaddingException | IllegalBlockSizeException | InterruptedException e) {
            e.printStackTrace();

            Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        checkLogin();
    }

    private void loadApplicationData() {
        // LOAD SAVED PREFERENCES
        Utilities.CODICE_ENTE = shared.getString(Utilities.DATA_CODICE_ENTE, "");
        // Missing keys yield empty strings, which checkLogin treats as no saved login; the
        // language falls back to it.
        Utilities.CODICE_FISCALE = shared.getString(Utilities.DATA_CODICE_FISCALE, "");

        Utilities.DEVICE_ID = Utilities.getDeviceId(getApplicationContext());

        // GET LANG
        Utilities.LINGUA = shared.getString(Utilities.DATA_LINGUA, "it");
    }

    private void checkLogin() {
        // Either code being empty opens a blank login form, without the LOGGED extra.
        if ((Utilities.CODICE_ENTE.length() == 0) || (Utilities.CODICE_FISCALE.length() == 0)) {
            // IF ANY CREDENTIALS ARE EMPTY GO TO LOGIN PAGE WITHOUT SAVED DATA
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        try {
            // IF NOT EMPTY, LOGIN AGAINST WEBSERVICE
            JSONObject response = Utilities.WSLogin(this);
            int return_code = response.getInt("ReturnCode");

            if (return_code == Utilities.ReturnCode.OK) {
                // IF THERE IS NO ERROR, LOGIN
                startActivity(new Intent(this, HomeActivity.class));
            } else {
                // IF THERE IS ANY ERROR THEN GO TO LOGIN PAGE WITH DATA SAVED.
                Intent intent = new Intent(this, LoginActivity.class);
                // LOGGED makes LoginActivity prefill both fields and check the remember box.
                intent.putExtra("LOGGED", true);
                startActivity(intent);
            }
            // Both branches finish, so MainActivity never stays on the back stack.
            finish();
        } catch (JSONException | ExecutionException | InterruptedException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | InvalidKeySpecException | BadPaddingException e) {
            e.printStackTrace();

            Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
