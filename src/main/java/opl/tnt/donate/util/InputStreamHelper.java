package opl.tnt.donate.util;

import android.util.Log;

import com.goebl.david.Response;
import com.goebl.david.Webb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class InputStreamHelper {

    private static final String TAG = "InputStreamHelper";

    /**
     * Never returns null. It falls back to a fixed text when the exception or its message is null.
     */
    public static String getMessageNullSafe(Exception e) {
        if (e != null && e.getMessage() != null) {
            return e.getMessage();
        }
        return "No message";
    }

    /**
     * Null streams are ignored and close failures are only logged. These helpers can therefore sit
     * in a finally block without throwing.
     */
    public static void closeInputStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Log.e(TAG, getMessageNullSafe(e));
            }
        }
    }

    public static void closeOutputStream(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                Log.e(TAG, getMessageNullSafe(e));
            }
        }
    }

    /**
     * Makes a GET call to url using webb connection and returns the contents
     * of the output as a JSONObject.
     *
     * @param uri
     *            URI to GET the data from
     * @param webb
     *            An open web connection
     * @param tag
     *            A tag from the caller; not used
     * @return The output of the GET call to uri
     */
    public static JSONObject getJsonObject(String uri, Webb webb, String tag) {
        // ensureSuccess makes a non-success status throw rather than return a body. The tag
        // argument is not used.
        return getJsonObjectResponse(uri, webb, tag).getBody();
    }

    /**
     * @deprecated use the overload that takes a tag
     */
    @Deprecated
    public static JSONObject getJsonObject(String uri, Webb webb) {
        return getJsonObjectResponse(uri, webb, TAG).getBody();
    }

    public static JSONObject getJsonObjectPOST(String uri, Webb webb, JSONObject json, String tag) {
        return getJsonObjectResponsePOST(uri, webb, json, tag).getBody();
    }

    public static Response<JSONObject> getJsonObjectResponse(String uri, Webb webb, String tag) {
        // Log the full URL to the server only
        CrashReporter.logServerOnly(uri);

        // The header is set on the shared Webb instance, so it stays on every later request made
        // through it.
        webb.setDefaultHeader("Accept-Encoding", "gzip");
        // retry(1, true) allows one extra attempt, with an exponential wait before it.
        return webb.get(uri)
            .ensureSuccess()
            .retry(1, true).asJsonObject();
    }

    public static Response<JSONObject> getJsonObjectResponsePOST(String uri, Webb webb, JSONObject json, String tag) {
        // Log the full URL to the server only
        CrashReporter.logServerOnly(uri);

        webb.setDefaultHeader("Accept-Encoding", "gzip");
        // Like the gzip header, this default stays on the Webb instance for all later requests,
        // GET requests included.
        webb.setDefaultHeader("Content-Type", "application/json");

        return  webb
                .post(uri)
                .body(json)
                .ensureSuccess()
                .retry(1, true).asJsonObject();
    }
}
