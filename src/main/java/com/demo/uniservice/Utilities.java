/*
 * Static helper hub shared by the app's screens: it builds JSON requests tagged with a
 * "RequestName", sends them through one shared SOAPRequest and hands back the raw response.
 * Session state (user names, balance, codes, language, grouped structures) lives in mutable static
 * fields that parsing methods fill and persistence methods copy into a private SharedPreferences
 * file. encode and decode derive an AES key and IV from a pin and salt with PBKDF2. Error handling
 * turns a response's ReturnCode into a toast and, for account or device failures, closes the
 * activity after a short delay.
 */
package com.demo.uniservice;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

    /**
     * Values written into the "RequestName" field; the server uses that field to pick the
     * operation, so each must match a name it recognises.
     */
    public static final String ConnectionVerification = "APPENVIRONMENT";
    public static final String LoginRequest = "LOGIN";
    public static final String ElencoStrutture = "ELENCOSTRUTTURE";
    public static final String NewDeviceAssociationRequest = "NEWDEVICEASSOCIATION";
    public static final String GenerateAuthCodeRequest = "GENERATEAUTHCODE";
    /* Keys */
    static final String SHARED = "app.abadas.erdisSHARED";
    /**
     * Keys inside the SHARED preferences file; clearApplicationData wipes all of them at once.
     */
    static final String DATA_CODICE_FISCALE = "CF";
    static final String DATA_CODICE_ENTE = "CE";
    static final String DATA_LINGUA = "LANG";
    static final String DATA_SALDO = "SAL";
    static final String DATA_LAST_UPDATE = "UPD";
    static String SALT = "";
    static String SALT_QR = "";
    static String KEY = "";
    static String KEY_QR = "";
    /**
     * Filled by storeStructures, keyed by group label; a later call replaces the list for a
     * repeated label but keeps labels that the new response lacks.
     */
    static Map<String, List<Struttura>> STRUTTURE = new HashMap<>();
    /**
     * Session state held in statics lives only as long as the process, except for the parts
     * saveLoginData and saveApplicationData write out.
     */
    public static String COGNOME = "";
    public static String NOME = "";
    public static float SALDO = 0f;
    public static String LAST_UPDATE;
    public static String DEVICE_ID = "";
    public static String OTP = "";
    public static String CODICE_FISCALE = "";
    public static String CODICE_ENTE = "";
    public static String LINGUA = "";
    static LatLng POI = null;
    static LatLng LOCATION = null;
    /**
     * When false, saveApplicationData skips the balance and last-update time and stores only the
     * language.
     */
    public static boolean REMEMBER = false;
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so work posted here, such as the delayed finish in checkErrors,
     * runs on the UI thread.
     */
    static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One instance serves every WS method, so all requests share whatever state it keeps.
     */
    static final SOAPRequest request = new SOAPRequest();

    /**
     * Returns ANDROID_ID on Android 10 and later; on older releases it tries the telephony device
     * id first and falls back to ANDROID_ID when that is null.
     */
    static String getDeviceId(Context context) {
        String out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            out = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        else {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            out = tm.getDeviceId() != null ? tm.getDeviceId() : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return out;
    }

    static void setAppLanguage(Context context, String language) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // The tag is lowercased first, so "IT" and "it" both yield the locale "it".
        config.setLocale(new Locale(language.toLowerCase()));
        // Changes the configuration of this context's resources in place; strings already drawn on
        // screen keep their old text.
        resources.updateConfiguration(config, dm);
    }

    static void WSVerifyConnection(AppCompatActivity activity) throws JSONException, BadPaddingException,
            InterruptedException, ExecutionException, NoSuchAlgorithmException,
            IllegalBlockSizeException, NoSuchPaddingException, InvalidKeySpecException {
        // No JSON body is built here; SOAPRequest assembles the verification call itself and any
        // failure surfaces as one of the declared exceptions.
        request.sendVerification(activity);
    }

    static void WSQRCodeTransaction(AppCompatActivity activity, JSONObject json) throws BadPaddingException,
            InterruptedException, ExecutionException, NoSuchAlgorithmException,
            IllegalBlockSizeException, JSONException, NoSuchPaddingException, InvalidKeySpecException {
        // The caller's JSON goes out unchanged and the response is discarded, so the caller must
        // already have set RequestName.
        request.sendRequest(json, activity);
    }

    static String WSGenerateAuthCode(AppCompatActivity activity,
                                     int authcodeType, String authcodeRequestName, String authcodeDescription) throws JSONException,
            ExecutionException, InterruptedException, NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, InvalidKeySpecException, BadPaddingException {
        JSONObject json = new JSONObject();
        json.put("RequestName", GenerateAuthCodeRequest);
        json.put("AuthCodeType", authcodeType);
        json.put("AuthCode_Requestname", authcodeRequestName);
        json.put("AuthCode_Description", authcodeDescription);
        JSONObject response = request.sendRequest(json, activity);
        // Collapses any non-zero ReturnCode to the sentinel "-1"; for example, ReturnCode 8 gives
        // "-1", while ReturnCode 0 gives the server's RequestID, so callers must test for "-1"
        // before using the result.
        return response.getInt("ReturnCode") != 0 ? "-1" : response.getString("RequestID");
    }

    static JSONObject WSLogin(AppCompatActivity activity) throws JSONException, ExecutionException,
            InterruptedException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, InvalidKeySpecException, BadPaddingException {
        JSONObject json = new JSONObject();
        json.put("RequestName", LoginRequest);
        // Only the request name goes in; the raw response comes back and the caller must check its
        // ReturnCode.
        return request.sendRequest(json, activity);
    }

    static JSONObject WSRetrieveStructures(AppCompatActivity activity) throws JSONException,
            ExecutionException, InterruptedException, NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, InvalidKeySpecException, BadPaddingException {
        JSONObject json = new JSONObject();
        json.put("RequestName", ElencoStrutture);
        // storeStructures expects the response to carry its group list under the key
        // "ElencoStrutture".
        return request.sendRequest(json, activity);
    }

    static JSONObject WSNewDeviceAssociation(AppCompatActivity activity,
                                             String requestId, String otp, Context context) throws JSONException,
            ExecutionException, InterruptedException, NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, InvalidKeySpecException, BadPaddingException {
        JSONObject json = new JSONObject();
        json.put("RequestName", NewDeviceAssociationRequest);
        json.put("RequestID", requestId);
        json.put("OTP", otp);
        // Sends this device's id with the request id and OTP; its value comes from getDeviceId, so
        // it differs by Android version.
        json.put("NewDeviceID", getDeviceId(context));
        return request.sendRequest(json, activity);
    }

    static void showOTPDialog(AppCompatActivity activity, String requestId, Consumer<String> callback) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_otp, null);
        dialog.setPositiveButton(activity.getString(R.string.positive_button), (listener, id) -> {
            // The typed code is stored in the static OTP before the callback runs, so the callback
            // receives only the request id and must read the code from Utilities.OTP.
            OTP = ((TextView) view.findViewById(R.id.otp_input)).getText().toString();
            callback.accept(requestId);
        });
        dialog.setNegativeButton(activity.getString(R.string.negative_button), (listener, id) -> {
        });
        dialog.setView(view);
        // With cancel disabled, back presses and outside touches do nothing; only the two buttons
        // close the dialog, and the negative one simply dismisses it.
        dialog.setCancelable(false);
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    static void storeApplicationData(JSONObject json) throws JSONException {
        /* Parsing Username */
        NOME = json.getString("Nome");
        COGNOME = json.getString("Cognome");
        /* Parsing Saldo */
        SALDO = (float) json.getDouble("Saldo");
        /* Parsing Caratteristiche */
        CODICE_ENTE = json.getString("CodiceEnte");
        CODICE_FISCALE = json.getString("CodiceFiscale");
    }

    static void storeStructures(JSONObject json) throws JSONException {
        JSONArray structures = json.getJSONArray("ElencoStrutture");
        for (int i = 0; i < structures.length(); i++) {
            JSONObject item = structures.getJSONObject(i);

            // Label, colour and the inner array are read before the loop, which is why reusing
            // item for inner elements below is harmless.
            String label = item.getString("Etichetta");
            String color = item.getString("Colore");
            JSONArray elencoStrutture = item.getJSONArray("Elenco");
            List<Struttura> strutture = new ArrayList<>();
            for (int j = 0; j < elencoStrutture.length(); j++) {

                item = elencoStrutture.getJSONObject(j);
                // Every structure in a group gets the group's label and colour; for example, two
                // entries under label "Mense" with colour "#FF0000" both carry both values.
                Struttura struttura = new Struttura(label);
                struttura.setCodice(item.getString("Codice"));
                struttura.setDescrizione(item.getString("Descrizione"));
                struttura.setCoordinate(item.getString("Coordinate"));
                struttura.setIndirizzo(item.getString("Indirizzo"));
                struttura.setColore(color);
                strutture.add(struttura);
            }
            STRUTTURE.put(label, strutture);
        }
    }

    static String encode(String value, String pin, String salt) throws
            NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
        // An empty pin returns the input unchanged, with no encryption and no Base64.
        if (pin.length() == 0) return value;
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // 1000 iterations and a 384-bit output give 48 derived bytes: the first 32 become the
        // AES-256 key and the next 16 the CBC IV, so the same pin and salt always give the same
        // key and IV.
        KeySpec spec = new PBEKeySpec(pin.toCharArray(),
                salt.getBytes(StandardCharsets.US_ASCII), 1000, 384);
        Key key = factory.generateSecret(spec);
        byte[] keybytes = new byte[32];
        byte[] ivbytes = new byte[16];
        System.arraycopy(key.getEncoded(), 0, keybytes, 0, 32);
        System.arraycopy(key.getEncoded(), 32, ivbytes, 0, 16);
        SecretKey keyCipher = new SecretKeySpec(keybytes, "AES");
        IvParameterSpec params = new IvParameterSpec(ivbytes);
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        try {
            cipher.init(Cipher.ENCRYPT_MODE, keyCipher, params);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        // Input is encoded as US-ASCII, so non-ASCII characters become '?'; a 5-character value
        // pads to one 16-byte block, which Base64 turns into 24 characters.
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.US_ASCII));
        return new String(Base64.encodeBase64(encrypted));
    }

    /**
     * Mirrors encode exactly; the pin and salt must match the ones used to encrypt, and a mismatch
     * normally shows up as a BadPaddingException from doFinal.
     */
    static String decode(String cipherText, String pin, String salt) throws
            NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
        // An empty pin returns the text as given, matching encode's pass-through.
        if (pin.length() == 0) return cipherText;
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec spec = new PBEKeySpec(pin.toCharArray(),
                salt.getBytes(StandardCharsets.US_ASCII), 1000, 384);
        Key key = factory.generateSecret(spec);
        byte[] keybytes = new byte[32];
        byte[] ivbytes = new byte[16];
        System.arraycopy(key.getEncoded(), 0, keybytes, 0, 32);
        System.arraycopy(key.getEncoded(), 32, ivbytes, 0, 16);
        SecretKey keyCipher = new SecretKeySpec(keybytes, "AES");
        IvParameterSpec params = new IvParameterSpec(ivbytes);
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        try {
            cipher.init(Cipher.DECRYPT_MODE, keyCipher, params);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        // Base64 is removed before decryption, and the plaintext bytes are read back as US-ASCII.
        byte[] decrypted = cipher.doFinal(new Base64().decode(cipherText.getBytes(StandardCharsets.US_ASCII)));
        return new String(decrypted, StandardCharsets.US_ASCII);
    }

    /**
     * Only informs the user with a toast; it never blocks the caller, so map code that runs
     * afterwards must cope with Play services being missing.
     */
    static void checkMapService(AppCompatActivity activity) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Resolvable problems such as an outdated Play services get the map message; anything
            // else gets the generic service message.
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode))
                Toast.makeText(activity, activity.getString(R.string.map_error), Toast.LENGTH_LONG).show();
            else Toast.makeText(activity, activity.getString(R.string.service_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Persists only the two identifying codes; apply writes asynchronously, so a read from another
     * preferences instance right after may not see them yet.
     */
    static void saveLoginData(AppCompatActivity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(SHARED,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(DATA_CODICE_ENTE, CODICE_ENTE);
        editor.putString(DATA_CODICE_FISCALE, CODICE_FISCALE);
        editor.apply();
    }

    /**
     * Clears every key in the file, including language, balance and saved codes, not just login
     * data.
     */
    static void clearApplicationData(AppCompatActivity activity) {
        activity.getApplicationContext().getSharedPreferences(SHARED, Context.MODE_PRIVATE).
                edit().
                clear().
                apply();
    }

    /**
     * The language is always saved; when REMEMBER is false, a balance saved earlier is left in
     * place rather than removed.
     */
    static void saveApplicationData(AppCompatActivity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(SHARED,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (REMEMBER) {
            editor.putString(DATA_LAST_UPDATE, LAST_UPDATE);
            editor.putFloat(DATA_SALDO, SALDO);
        }
        editor.putString(DATA_LINGUA, LINGUA);
        editor.apply();
    }

    static void getLocationPermission(AppCompatActivity activity) {
        String[] permissions = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
        // Both permissions are requested together whenever either one is missing.
        if (ContextCompat.checkSelfPermission(activity.getBaseContext(),
                ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity.getBaseContext(),
                        ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(activity, permissions, 99);
    }

    static void checkErrors(int returnCode, AppCompatActivity activity, JSONObject response) throws JSONException {
        // Success returns at once without reading the response; any other code requires a
        // "Messages" array, or getJSONArray throws.
        if (returnCode == ReturnCode.OK) return;
        JSONArray arr = response.getJSONArray("Messages");
        String errMsg = "";
        if (arr.length() > 0) {
            String separator = "";
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                // Server texts are joined by newlines; messages "A" and "B" produce "A\nB", so
                // server wording takes priority over the local text for that code.
                errMsg += separator + item.get("Text");
                separator = "\n";
            }
        } else errMsg = getErrorText(returnCode, activity);
        Toast.makeText(activity.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
        switch (returnCode) {
            case ReturnCode.AbilitazioneAppScaduta:
            case ReturnCode.UtilizzoAppNonConsentito:
            case ReturnCode.DispositivoAssociatoDifferente:
            case ReturnCode.UtenteBloccato:
            case ReturnCode.UtenteNonRiconosciuto:
                // For these five account and device codes the activity closes after 1.5 seconds,
                // which lets the toast appear first; other codes, such as 10006, only show the
                // toast.
                handler.postDelayed(activity::finish, 1500);
                break;
            default:
        }
    }

    /**
     * Maps a code to a localised message; codes with no case, such as NessunDispositivoAssociato
     * 10006, fall through to the unknown-error text.
     */
    static String getErrorText(int returnCode, AppCompatActivity activity) {
        switch (returnCode) {
            case ReturnCode.IndirizzoEmailNonDisponibile:
                return activity.getString(R.string.system_error);
            case ReturnCode.AbilitazioneAppScaduta:
            case ReturnCode.UtilizzoAppNonConsentito:
            case ReturnCode.UtenteBloccato:
            case ReturnCode.UtenteNonRiconosciuto:
                return activity.getString(R.string.app_failure);
            case ReturnCode.DispositivoAssociatoDifferente:
                return activity.getString(R.string.device_error);
            case ReturnCode.CodiceEnteNonValorizzato:
            case ReturnCode.CodiceFiscaleIncoerente:
                return activity.getString(R.string.data_error);
            case ReturnCode.GenericError:
            case ReturnCode.ServiceInitializingFailed:
            case ReturnCode.AuthCodeGenerationError:
            case ReturnCode.AuthCodeVerifyFailed:
            case ReturnCode.SystemRuntimeError:
            case ReturnCode.RequestTimeout:
            case ReturnCode.WrongRequestServiceCode:
            case ReturnCode.WrongRequestName:
            case ReturnCode.JSONInputBadFormatted:
                return activity.getString(R.string.system_error);
            default:
                return activity.getString(R.string.unknown_error);
        }
    }

    /**
     * Only the hue of the colour is kept, because default markers take just a hue; "#0000FF" gives
     * hue 240 and a blue pin, and strings that Color.parseColor rejects throw
     * IllegalArgumentException.
     */
    public static BitmapDescriptor getMarkerIcon(String color) {
        float[] hsv = new float[3];
        Color.colorToHSV(Color.parseColor(color), hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }

    /**
     * Inside this nested class the name OTP means this int, which hides the outer String field;
     * outside code must write Utilities.OTP to reach the String.
     */
    public static class AuthCodeType {
        public static final int OTP = 1;
        public static final int AUTH_CODE = 2;
    }

    /**
     * 0 means success, codes 1 to 9 are service-level failures and 10001 onwards concern the user
     * or device; they must stay compile-time constants because checkErrors and getErrorText use
     * them as case labels.
     */
    public static class ReturnCode {
        public static final int OK = 0;
        public static final int GenericError = 1;
        public static final int ServiceInitializingFailed = 2;
        public static final int JSONInputBadFormatted = 3;
        public static final int WrongRequestName = 4;
        public static final int SystemRuntimeError = 5;
        public static final int WrongRequestServiceCode = 6;
        public static final int RequestTimeout = 7;
        public static final int AuthCodeGenerationError = 8;
        public static final int AuthCodeVerifyFailed = 9;
        public static final int CodiceEnteNonValorizzato = 10001;
        public static final int CodiceFiscaleIncoerente = 10002;
        public static final int UtenteNonRiconosciuto = 10003;
        public static final int UtenteBloccato = 10004;
        public static final int DispositivoAssociatoDifferente = 10005;
        public static final int NessunDispositivoAssociato = 10006;
        public static final int UtilizzoAppNonConsentito = 10007;
        public static final int IndirizzoEmailNonDisponibile = 10008;
        public static final int AbilitazioneAppScaduta = 10009;
    }
}
