/*
 * Carries every web service call. sendRequest adds the common identity fields to a JSON request
 * and encrypts it with Utilities.KEY and SALT. It then sends it as a SOAP 1.2 call on
 * Utilities.executor, and decrypts and parses the reply. sendVerification performs the handshake
 * that fills those keys, using a key and salt built from the current minute. WSRequest is the
 * shared transport returning raw response text, and both public methods block the caller on
 * Future.get until it finishes.
 */
package com.demo.uniservice;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/* SOAP REQUEST to the ABADASWEB_CORE web service */

public class SOAPRequest {
    /**
     * Also prefixes the SOAP action strings built in both public methods.
     */
    final String NAMESPACE = "http://www.webservices.example/WebServices/";

    /**
     * Builds one SOAP call with three string properties in fixed order and returns the response
     * text, or the literal NoDataFound when the response is null, which callers then decode like
     * any other reply.
     */
    private String WSRequest(String json, String soap_action, String method) {
        StringBuilder output = new StringBuilder();

        // SOAP REQUEST TO ABADASWEB_CORE.asmx
        // contains:
        // strServiceCode       ->  ERDIS
        // strClientCode        ->  APP-ABADAS
        // strInputJSON_Crypted ->  crypted JSON
        SoapObject request = new SoapObject(NAMESPACE, method);

        PropertyInfo info = new PropertyInfo();
        info.setName("strServiceCode");
        info.setValue("ERDIS");
        info.setType(String.class);

        request.addProperty(info);

        info = new PropertyInfo();
        info.setName("strClientCode");
        info.setValue("APP-ABADAS");
        info.setType(String.class);

        request.addProperty(info);

        info = new PropertyInfo();
        info.setName("strInputJSON_Crypted");
        info.setValue(json);
        info.setType(String.class);

        request.addProperty(info);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.setOutputSoapObject(request);
        // dotNet makes ksoap2 serialize the body in the style ASP.NET web services expect.
        envelope.dotNet = true;

        try {
            // SEND SOAP REQUEST & RETRIEVE THE RESULT
            // THE SYSTEM PROPERTY "uniservice.ws" POINTS AT ANOTHER SERVICE ADDRESS
            new HttpTransportSE(System.getProperty("uniservice.ws", "https://ws.uniservice.example/ABADASWEB_CORE/ABADASWEB_CORE.asmx?WSDL")).call(soap_action, envelope);

            Object result = envelope.getResponse();
            if (result != null)
                output.append(result.toString());
            else
                output.append("NoDataFound");

        } catch (Exception e) {
            // The wrapped exception reaches callers of the public methods as the cause of the
            // ExecutionException thrown by Future.get.
            e.printStackTrace();
            // PASS THE REAL CAUSE ON TO THE CALLER
            throw new RuntimeException(e);
        }

        return output.toString();
    }

    /**
     * Mutates jsonInput in place: the common keys overwrite any caller values, while a caller-set
     * RequestID is kept; the reply is returned whatever its ReturnCode.
     */
    public JSONObject sendRequest(JSONObject jsonInput, AppCompatActivity activity) throws JSONException, ExecutionException, InterruptedException, InvalidKeySpecException, BadPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, NoSuchPaddingException {
        // LAST_UPDATE VARIABLE
        DateFormat DATE_LAST_UPDATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        // PUT COMMON USED DATA
        jsonInput.put("CodiceEnte", Utilities.CODICE_ENTE);
        jsonInput.put("CodiceFiscale", Utilities.CODICE_FISCALE);
        jsonInput.put("DeviceID", Utilities.DEVICE_ID);
        jsonInput.put("Lingua", Utilities.LINGUA);
        jsonInput.put("AppUser", "");
        jsonInput.put("AppPasswd", "");

        // LocalDateTime.toString gives ISO-8601 text in the device's default zone with no offset
        // attached.
        LocalDateTime time = LocalDateTime.ofInstant(Instant.now(), ZoneId.of(TimeZone.getDefault().getID()));
        jsonInput.put("RequestTime", time.toString());

        jsonInput.put("ServiceCode", "ERDIS");
        jsonInput.put("ClientCode", "APP-ABADAS");

        // PUT EMPTY REQUESTID IF MISSING
        if(!jsonInput.has("RequestID"))
            jsonInput.put("RequestID", "");

        // LOG REQUEST WITHOUT ITS CONTENT
        Log.i("Request", "Request sent");

        // ENCODE JSON
        String encode_input = Utilities.encode(jsonInput.toString(), Utilities.KEY, Utilities.SALT);

        // SEND REQUEST
        String WebServiceResult = Utilities.executor.submit(() -> WSRequest(encode_input, NAMESPACE + "ABADAS_Request", "ABADAS_Request")).get();

        // DECRYPT DATA
        String decrypt_input = Utilities.decode(WebServiceResult, Utilities.KEY, Utilities.SALT);

        // GET DATA
        JSONObject result = new JSONObject(decrypt_input);

        // The decrypted text must be a JSON object with an integer ReturnCode or a JSONException
        // is thrown. LAST_UPDATE changes only on OK, while checkErrors runs for every code, OK
        // included.
        int return_code = result.getInt("ReturnCode");

        // UPDATE LAST_UPDATE ON SUCCESS
        if(return_code == Utilities.ReturnCode.OK)
            Utilities.LAST_UPDATE = DATE_LAST_UPDATE_FORMAT.format(new Date());

        // CHECK ERROR
        Utilities.checkErrors(return_code, activity, result);

        // LOG RESPONSE CODE ONLY
        Log.i("Response", "ReturnCode: " + return_code);

        // Non-OK replies are returned too, so callers such as LoginActivity check ReturnCode
        // themselves.
        return result;
    }

    /**
     * Must succeed before sendRequest can encrypt with the loaded KEY and SALT, since this is
     * where they are set.
     */
    public void sendVerification(AppCompatActivity activity) throws JSONException, InvalidKeySpecException, BadPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, NoSuchPaddingException, ExecutionException, InterruptedException {
        // The pattern yields 16 characters (4+1+2+1+2+1+2+1+2), so the salt is 16 characters and
        // the doubled key 32; the server must compute the same minute to decode.
        DateFormat DATE_VERIFY = new SimpleDateFormat("yyyy/MM/dd HH.mm");

        // USING THE CURRENT DATE AS A KEY
        String salt = DATE_VERIFY.format(new Date()).trim();
        String key = salt + salt;

        // CREATE BASE REQUEST TO GET KEY & SALT DATA
        JSONObject data = new JSONObject();
        data.put("RequestName", Utilities.ConnectionVerification);
        data.put("DeviceID", Utilities.DEVICE_ID);
        data.put("ServiceCode", "ERDIS");
        data.put("ClientCode", "APP-ABADAS");

        // ENCODE JSON
        String encode_input = Utilities.encode(data.toString(), key,  salt);

        // Uses its own SOAP action, distinct from the one sendRequest uses.
        String WebServiceResult = Utilities.executor.submit(() -> WSRequest(encode_input, NAMESPACE + "ABADAS_APPEnv_Request","ABADAS_APPEnv_Request")).get();

        // DECRYPT DATA
        String decrypt_input = Utilities.decode(WebServiceResult, key, salt);

        // GET CONFIGURATION
        JSONObject result = new JSONObject(decrypt_input);

        // CHECK FOR ERRORS BEFORE LOADING KEYS
        Utilities.checkErrors(result.getInt("ReturnCode"), activity, result);

        // LOAD SECRET KEYS - EXTRACTED FROM THE ENVIRONMENT STRINGS
        Utilities.KEY = result.getString("Environment_String_1").substring(5, 37);
        // substring(5, 37) keeps 32 characters and substring(21, 37) keeps 16, matching the
        // handshake key and salt lengths; each environment string needs at least 37 characters or
        // substring throws StringIndexOutOfBoundsException.
        Utilities.SALT = result.getString("Environment_String_2").substring(21, 37);

        /* QR KEYS */
        Utilities.KEY_QR = result.getString("Environment_String_3").substring(5, 37);
        // The QR pair is sliced the same way and kept apart from KEY and SALT.
        Utilities.SALT_QR = result.getString("Environment_String_4").substring(21, 37);
    }
}
