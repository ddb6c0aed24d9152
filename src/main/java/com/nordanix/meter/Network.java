/*
 * Sends the meter's registration to the panel server as one HTTP POST and turns the server's
 * answer into a result code. The caller sets the compression flag and the connection first, then
 * calls sendMeterRegistration, which posts guid and phone as a UTF-8 form, gzip-compressed when
 * the flag is set. The answer is read as a URL-encoded form: its result becomes the return value,
 * and its message and button texts are saved in the settings. Any failure on the way is logged and
 * reported as REGISTRATION_FAILED.
 */
package com.nordanix.meter;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.GzipCompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Registers the meter with the panel server. The request is a form (guid, phone); the answer is a
 * form too: result, and with result 11 the message and button text to show.
 */
public class Network {

    // RC4 key of the time token that the panel page checks
    public static final String KEY = "NdxMeterPanelTimeKey";

    /**
     * Returned when the call throws and when the answer carries no result pair.
     */
    private static final int REGISTRATION_FAILED = 4;

    private boolean zip = false;
    private String host;
    private String resource;
    private int port;

    public void initialize(boolean zipFlag) {
        zip = zipFlag;
    }

    /**
     * Must be called before sendMeterRegistration; resource is appended right after the port, so
     * it needs its own leading slash.
     */
    public void setConnection(String host, String resource, int port) {
        this.host = host;
        this.resource = resource;
        this.port = port;
    }

    public int sendMeterRegistration(String guid, String phone) {
        try {
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            form.add(new BasicNameValuePair("guid", guid));
            form.add(new BasicNameValuePair("phone", phone));
            HttpEntity body = new UrlEncodedFormEntity(form, "UTF-8");

            HttpPost post = new HttpPost("http://" + host + ":" + port + resource);
            // GzipCompressingEntity compresses the form as it is written and marks the request
            // body as gzip-encoded.
            post.setEntity(zip ? new GzipCompressingEntity(body) : body);

            String answer = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
            int result = REGISTRATION_FAILED;
            MeterRegInfo regInfo = new MeterRegInfo();
            // For example the answer result=11&message=Hi&button=OK returns 11 and saves Hi and
            // OK. The message and button are saved whatever the result, and a later duplicate pair
            // overwrites an earlier one.
            for (NameValuePair pair : URLEncodedUtils.parse(answer, StandardCharsets.UTF_8)) {
                if (pair.getName().equals("result")) {
                    // A result that is not a number throws NumberFormatException, which the catch
                    // below turns into REGISTRATION_FAILED.
                    result = Integer.parseInt(pair.getValue());
                } else if (pair.getName().equals("message")) {
                    regInfo.setStringValue("FAIL_MSG_TEXT", pair.getValue());
                } else if (pair.getName().equals("button")) {
                    regInfo.setStringValue("FAIL_MSG_BUTTON", pair.getValue());
                }
            }
            return result;
        } catch (Exception e) {
            Log.e("_METER_LOG_", "Network: registration failed: " + e);
            return REGISTRATION_FAILED;
        }
    }
}
