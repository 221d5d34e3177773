/* STAND-IN for the ABADAS web service, the app's sign-in and data server, which can't be had here.
 * It runs on loopback and speaks SOAP 1.2 as SOAPRequest sends it. ABADAS_APPEnv_Request (APPENVIRONMENT),
 * encrypted with the key of the minute, hands out the session keys; ABADAS_Request, encrypted with one of
 * them, is answered by RequestName from the users and structures in stubs/abadas/abadas-data.json. The users
 * live in memory: a device association lasts while the server runs. GENERATEAUTHCODE prints the OTP instead
 * of mailing it. The JSON is encrypted with the app's own Utilities.encode/decode. */
package com.demo.uniservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class AbadasServer {
    private static final String NAMESPACE = "http://www.webservices.example/WebServices/";
    private static final String ENVIRONMENT_REQUEST = "ABADAS_APPEnv_Request";
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final HttpServer server;
    private final JSONArray users;
    private final JSONArray structures;
    private final List<String[]> sessionKeys = new CopyOnWriteArrayList<>();
    // RequestID -> { OTP, CodiceFiscale }
    private final Map<String, String[]> authCodes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public AbadasServer() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/abadas/abadas-data.json")), StandardCharsets.UTF_8));
        users = data.getJSONArray("Utenti");
        structures = data.getJSONArray("ElencoStrutture");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /* THE ADDRESS FOR SOAPRequest'S SETTING "uniservice.ws" */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort()
                + "/ABADASWEB_CORE/ABADASWEB_CORE.asmx";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            String method = document.getElementsByTagNameNS(NAMESPACE, "*").item(0).getLocalName();
            String input = document.getElementsByTagNameNS("*", "strInputJSON_Crypted").item(0).getTextContent();
            String result = null;
            for (String[] key : method.equals(ENVIRONMENT_REQUEST) ? minuteKeys() : sessionKeys) {
                JSONObject request;
                try {
                    request = new JSONObject(Utilities.decode(input, key[0], key[1]));
                } catch (Exception wrongKey) {
                    continue;
                }
                result = Utilities.encode(answer(method, request).toString(), key[0], key[1]);
                break;
            }
            if (result == null)
                throw new IllegalArgumentException("Request not encrypted with a key handed out");
            answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                    + "<soap:Body><" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result>" + result
                    + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
        } catch (Exception e) {
            status = 500;
            answer = e.toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /* The client's key of this minute, and of the minute before for a request sent at its end. */
    private static List<String[]> minuteKeys() {
        List<String[]> keys = new ArrayList<>();
        Date now = new Date();
        for (Date time : new Date[] { now, new Date(now.getTime() - 60000) }) {
            String minute = new SimpleDateFormat("yyyy/MM/dd HH.mm").format(time);
            keys.add(new String[] { minute + minute, minute });
        }
        return keys;
    }

    private String randomText(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++)
            text.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        return text.toString();
    }

    private JSONObject answer(String method, JSONObject request) throws JSONException {
        JSONObject answer = new JSONObject().put("Messages", new JSONArray());
        if (method.equals(ENVIRONMENT_REQUEST)) {
            for (int i = 1; i <= 4; i++)
                answer.put("Environment_String_" + i, randomText(40));
            // THE SESSION KEY AND SALT, WHERE THE CLIENT TAKES THEM FROM
            sessionKeys.add(new String[] { answer.getString("Environment_String_1").substring(5, 37),
                    answer.getString("Environment_String_2").substring(21, 37) });
            return answer.put("ReturnCode", Utilities.ReturnCode.OK);
        }
        JSONObject user = null;
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getString("CodiceEnte").equals(request.optString("CodiceEnte"))
                    && users.getJSONObject(i).getString("CodiceFiscale").equals(request.optString("CodiceFiscale")))
                user = users.getJSONObject(i);
        if (user == null)
            return answer.put("ReturnCode", Utilities.ReturnCode.UtenteNonRiconosciuto);
        String codiceFiscale = user.getString("CodiceFiscale");
        switch (request.getString("RequestName")) {
            case Utilities.LoginRequest: {
                String device = user.getString("DeviceID");
                if (device.isEmpty())
                    return answer.put("ReturnCode", Utilities.ReturnCode.NessunDispositivoAssociato);
                if (!device.equals(request.optString("DeviceID")))
                    return answer.put("ReturnCode", Utilities.ReturnCode.DispositivoAssociatoDifferente);
                for (String field : new String[] { "Nome", "Cognome", "Saldo", "CodiceEnte", "CodiceFiscale" })
                    answer.put(field, user.get(field));
                return answer.put("ReturnCode", Utilities.ReturnCode.OK);
            }
            case Utilities.GenerateAuthCodeRequest: {
                String requestId = UUID.randomUUID().toString();
                String otp = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
                authCodes.put(requestId, new String[] { otp, codiceFiscale });
                System.out.println("ABADAS stand-in, mail to " + codiceFiscale + ": OTP " + otp);
                return answer.put("ReturnCode", Utilities.ReturnCode.OK).put("RequestID", requestId);
            }
            case Utilities.NewDeviceAssociationRequest: {
                String[] authCode = authCodes.get(request.optString("RequestID"));
                if (authCode == null || !authCode[1].equals(codiceFiscale) || !authCode[0].equals(request.optString("OTP")))
                    return answer.put("ReturnCode", Utilities.ReturnCode.AuthCodeVerifyFailed);
                authCodes.remove(request.getString("RequestID"));
                user.put("DeviceID", request.getString("NewDeviceID"));
                return answer.put("ReturnCode", Utilities.ReturnCode.OK);
            }
            case Utilities.ElencoStrutture:
                return answer.put("ReturnCode", Utilities.ReturnCode.OK).put("ElencoStrutture", structures);
            default:
                return answer.put("ReturnCode", Utilities.ReturnCode.WrongRequestName);
        }
    }
}
