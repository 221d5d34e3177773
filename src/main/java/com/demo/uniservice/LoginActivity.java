/*
 * Shows the login form, copies the two trimmed codes into static fields in Utilities and logs in
 * through Utilities.WSLogin. A ReturnCode of OK opens HomeActivity and closes this screen. A
 * no-associated-device code instead leads through a confirm dialog, an OTP authorization request
 * and a device association call, and only a successful association opens HomeActivity. The
 * remember checkbox decides, on every click, whether the codes are saved or the application data
 * is cleared. The phone-state permission is requested at creation, and any denial closes the
 * activity.
 */
package com.demo.uniservice;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Holds the latest web service response; it is a field rather than a local so the nested
     * dialog callbacks can reassign it.
     */
    private JSONObject result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so whatever language setting it applies is already in place
        // when the layout is inflated.
        Utilities.setAppLanguage(this, Utilities.LINGUA);

        setContentView(R.layout.activity_login);

        TextView title = findViewById(R.id.textView);

        title.setText("Uni Service");

        // REQUEST PHONE STATE PERMISSION
        requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE }, 0);

        CheckBox remember = findViewById(R.id.remember);

        // MainActivity sets the LOGGED extra only when a saved login failed; the fields are then
        // prefilled from the codes it restored, and the checkbox is checked because those codes
        // came from saved data.
        if((getIntent().getExtras() != null) && (getIntent().getExtras().getBoolean("LOGGED"))) {
            // LOAD SAVED LOGIN DATA
            ((TextInputEditText)findViewById(R.id.codice_ente)).setText(Utilities.CODICE_ENTE);
            ((TextInputEditText)findViewById(R.id.codice_fiscale)).setText(Utilities.CODICE_FISCALE);
            remember.setChecked(true);
        }

        // RUNS ON LOGIN BUTTON CLICK
        findViewById(R.id.login_button).setOnClickListener((View v) -> {
            // READ LOGIN DATA, TRIMMED
            Utilities.CODICE_ENTE = Objects.requireNonNull(((TextInputEditText)findViewById(R.id.codice_ente)).getText()).toString().trim();
            Utilities.CODICE_FISCALE = Objects.requireNonNull(((TextInputEditText)findViewById(R.id.codice_fiscale)).getText()).toString().trim();

            // IF CHECKBOX CHECKED, ALL DATA SAVED
            // IF UNCHECKED EVERYTHING IS DELETED
            if (remember.isChecked()) {
                // Saving or clearing runs before the empty-field check, so even a click with an
                // empty field updates stored data.
                Utilities.REMEMBER = true;
                Utilities.saveLoginData(this);
            } else {
                Utilities.REMEMBER = false;
                Utilities.clearApplicationData(this);
            }

            try {
                // BOTH DATA MUST BE FILLED
                // IN ORDER TO PROCEED
                if((Utilities.CODICE_ENTE.length() != 0) && (Utilities.CODICE_FISCALE.length() != 0)) {
                    // Reached only when both trimmed codes are non-empty; a code of three spaces
                    // trims to length 0 and gives the missing_data toast instead.
                    result = Utilities.WSLogin(this);
                    int return_code = result.getInt("ReturnCode");

                    // Any other return code falls through without action here;
                    // SOAPRequest.sendRequest has already passed it to Utilities.checkErrors.
                    switch(return_code) {
                        case Utilities.ReturnCode.OK: {
                            // IF 0 IS RETURNED, LOGIN WAS SUCCESSFUL.
                            startHomePage();
                            break;
                        }
                        case Utilities.ReturnCode.NessunDispositivoAssociato: {
                            /* IF 10006 IS RETURNED, NEW DEVICE ASSOCIATION IS REQUIRED
                             * FOR THIS REASON AN ALERT DIALOG SHOWS
                             * IF THE USER CHOOSES TO PROCEED THE ASSOCIATION
                             * FOR THIS OPERATION NEWDEVICEASSOCIATION AUTHORIZATION CODE IS NEEDED
                             * NEW DEVICE CAN BE ASSOCIATED IF THE USER CONFIRMS OTP CODE
                             */
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.title_otp_association)
                                    .setMessage(R.string.msg_otp_association)
                                    .setPositiveButton(getString(R.string.confirm), (DialogInterface dialog, int which) -> {
                                        // The OTP request and association run only on the positive
                                        // button; the negative button just dismisses the dialog.
                                        try {
                                            // Verifying user authorization & requesting OTP code.
                                            String AUTHORIZATION_CODE = Utilities.WSGenerateAuthCode(this, Utilities.AuthCodeType.OTP, Utilities.NewDeviceAssociationRequest, this.getString(R.string.auth_code_device_ssociation));

                                            // "-1" MEANS NO AUTHORIZATION CODE
                                            if(!AUTHORIZATION_CODE.equals("-1")) {
                                                // The callback receives requestId from the OTP
                                                // dialog and passes it, with Utilities.OTP, to the
                                                // association call; a non-OK association leaves the
                                                // user on this screen.
                                                Utilities.showOTPDialog(this, AUTHORIZATION_CODE,
                                                    // ON CALLBACK (IF CONFIRMED)
                                                    (requestId) -> {
                                                        try {
                                                            // Associating new device with the entered OTP code.
                                                            result = Utilities.WSNewDeviceAssociation(this, requestId, Utilities.OTP, getApplicationContext());

                                                            /*
                                                              IF DEVICE ASSOCIATION WAS SUCCESSFUL
                                                              A SUCCESSFUL CODE IS RETURNED (0)
                                                              THEN IT LOGS IN
                                                            */
                                                            if(result.getInt("ReturnCode") == Utilities.ReturnCode.OK)
                                                                startHomePage();

                                                        } catch (JSONException | ExecutionException | InterruptedException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | InvalidKeySpecException | BadPaddingException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                );
                                            }
                                        } catch (JSONException | InvalidKeySpecException | NoSuchAlgorithmException | BadPaddingException | ExecutionException | NoSuchPaddingException | IllegalBlockSizeException | InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                )
                            .setNegativeButton(getString(R.string.negative_button), null)
                            .show();
                            break;
                        }
                    }
                } else // IF LOGIN FIELDS ARE NOT FILLED
                    Toast.makeText(getApplicationContext(), getString(R.string.missing_data), Toast.LENGTH_SHORT).show();

            } catch (JSONException | ExecutionException | InterruptedException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | InvalidKeySpecException | BadPaddingException e) {
                // Parse, transport and crypto failures are only printed, so the user stays on the
                // login form with no message.
                e.printStackTrace();
            }
        });
    }

    /* THIS IS CALLED WHEN ALL THE CHECKS PASS
     * AND THE USER IS LOGGED IN
     */
    private void startHomePage() {
        // finish removes this activity from the back stack, so Back from HomeActivity does not
        // return to the login form.
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    // THIS IS CALLED TO CHECK IF ALL THE REQUESTED PERMISSIONS WERE GRANTED
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // THIS CHECKS ALL THE GRANTED PERMISSIONS
        if(grantResults.length > 0) {
            // A single denied entry ends the activity; an empty array, which Android delivers when
            // the request is interrupted, changes nothing.
            for(int PERMISSION_RESULT : grantResults) {
                // IF DENIED -> EXIT, THIS APP REQUIRES ALL THE PERMISSIONS
                if (PERMISSION_RESULT != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                    // Returning right after finish stops the loop, so the toast shows once even if
                    // several permissions were denied.
                    finish();
                    return;
                }
            }
        }
    }
}
