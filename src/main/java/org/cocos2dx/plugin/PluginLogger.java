/*
 * Sends signed log messages to a server by HTTP POST on a background thread. setCryptoInfo and
 * setUserInfo fill static fields shared by every send and must be called before sendLogger, which
 * checks them and starts a thread running sendInternalLogger. That method cleans the message,
 * signs user id, session id, code, data and timestamp with HMAC-SHA1, packs them as Base64 JSON
 * and posts it as a form field. Failures are logged or swallowed and never reach the caller.
 */
package org.cocos2dx.plugin;

import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.HmacUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PluginLogger {
    /**
     * Shared by every send; a worker thread reads whatever values are set at the moment it runs.
     */
    private static String url;
    private static String hmacSha1Key;
    private static String userId;
    private static String sessId;

    public static void setCryptoInfo(String url, String key){
        PluginLogger.url = url;
        PluginLogger.hmacSha1Key = key;
    }

    /**
     * sessId is not among the fields the send guards check.
     */
    public static void setUserInfo(String userId, String sessId){
        PluginLogger.userId = userId;
        PluginLogger.sessId = sessId;
    }

    /**
     * synchronized only serializes the checks and the thread start; the posts themselves run
     * concurrently on separate threads.
     */
    public static synchronized void sendLogger(final String message){
        if( userId==null || hmacSha1Key==null || url==null ) {
          Log.i("PluginLogger", "Setting Error");
        }
        else if( message==null || message.length() == 0 ){
          Log.i("PluginLogger", "Message is empty");
        }
        else {
            try {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try { sendInternalLogger(message); } catch (Throwable e) {}
                    }
                };
                t.start();
            } catch (Throwable e) {}
        }
    }

    private static void sendInternalLogger(String message) {
        final int code = 999;
        // Checked again because the fields are read at run time and may differ from those
        // sendLogger saw.
        if( userId==null || hmacSha1Key==null || url==null ) {
            Log.i("PluginLogger", "Setting Error");
        }
        else if( message==null || message.length() == 0 ){
            Log.i("PluginLogger", "Message is empty");
        }
        else {
            try {
                // Colons become "|", commas and arrows become spaces and double quotes are
                // dropped; "-->" is replaced before "->", so "a->b:c" becomes "a b|c" and "x-->y"
                // becomes "x y".
                String data = message.replace(":", "|").replace(",", " ").replace("-->", " ").replace("->", " ").replace("\"", "");

                // Timestamp in whole seconds since the epoch.
                String ts = Long.toString(System.currentTimeMillis() / 1000);
                StringBuffer shaBuffer = new StringBuffer();
                shaBuffer.append(userId);
                shaBuffer.append(sessId);
                shaBuffer.append(Integer.toString(code));
                shaBuffer.append(data);
                shaBuffer.append(ts);

                // The signed text is a plain concatenation with no separators in the order user
                // id, session id, code, data, timestamp; changing the order or any field changes
                // the digest.
                byte[] sha1 = HmacUtils.hmacSha1(hmacSha1Key, shaBuffer.toString());
                if( sha1 == null || sha1.length == 0 ){
                    Log.i("PluginLogger", "digest is empty");
                } else {
                    String digest = byteArrayToHex(sha1);
                    
                    JSONObject json = new JSONObject();
                    json.put("userid", userId);
                    json.put("sessid", sessId);
                    json.put("code", code);
                    json.put("data", data);
                    json.put("ts", ts);
                    json.put("signed", digest);
                    
                    String str = json.toString();
                    
                    // getBytes uses the platform default charset.
                    str = Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
                    // Wraps the Base64 text as [{"signed_request":"..."}] for the form field.
                    str = "[{\"signed_request\":\"" + str + "\"}]";
                    
                    HttpClient client = new DefaultHttpClient();
                    HttpPost post = new HttpPost(url);

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("kind", "1"));
                    params.add(new BasicNameValuePair("data", str));        
                
                    UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
                    post.setEntity(ent);
                
                    HttpResponse responsePOST = client.execute(post);
                
                    // The response body is read and dropped, and the client's connections closed.
                    EntityUtils.consume(responsePOST.getEntity());
                    client.getConnectionManager().shutdown();
                }
            } catch (Throwable e) {
                Log.i("PluginLogger", e.getMessage());
            }
        }
    }

    /**
     * Lowercase hex, two characters per byte, or null for null or empty input; byte -1 masks to
     * 255, giving "0ff" whose last two characters are "ff", and byte 5 gives "05".
     */
    public static String byteArrayToHex(byte[] ba) {
        if( ba == null || ba.length == 0 ) {
            return null;
        }
        
        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;
        for (int x = 0; x < ba.length; x++) {
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

            sb.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return sb.toString();
    }
}
