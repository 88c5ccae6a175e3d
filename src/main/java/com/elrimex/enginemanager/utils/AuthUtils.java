package com.elrimex.enginemanager.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.interfaces.OnTokenRefreshResponseListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to check the expiration time of an access token
 */
public final class AuthUtils {

    /**
     * Shared by every call; a running refresh task reads whatever the latest call stored here.
     * context and view are cleared once the call has used them, so they keep no activity alive.
     */
    static Context context;
    static View view;
    static SharedPreferences settings;
    static SharedPreferences.Editor editor;
    static String BASE_URL;
    static String CLIENT_ID;
    static String CLIENT_SECRET;
    static String POSTMAN_TOKEN;

    /**
     * Checks to see if a current access token is still valid
     * <br>
     *     If the token has expired, it is refreshed via server call in {@link AsyncRefreshToken}
     * <br>
     *     Implements a callback that is handled in the implementing class: {@link OnTokenRefreshResponseListener}
     * <br>
     * @param ctx The context to get SharedPreferences
     * @param loadingView The view to bring to the front
     */
    public static void checkTokenForExpiration(Context ctx, View loadingView) {
        context = ctx;
        view = loadingView;

        BASE_URL = context.getResources().getString(R.string.base_url);
        CLIENT_ID = context.getResources().getString(R.string.client_id);
        CLIENT_SECRET = context.getResources().getString(R.string.client_secret);
        POSTMAN_TOKEN = context.getResources().getString(R.string.postman_token);

        settings = context.getSharedPreferences("SessionInfo", Context.MODE_PRIVATE);
        editor = settings.edit();
        // A missing expiry defaults to 0, which is always in the past, so the first check forces a
        // refresh.
        long expiresIn = settings.getLong("expiresIn", 0);
        // With nothing stored, the literal "DEFAULT" is sent as the refresh token.
        String refreshToken = settings.getString("tokenRefresh", "DEFAULT");

        AsyncRefreshToken token = new AsyncRefreshToken();
        // The context must implement OnTokenRefreshResponseListener, or this cast throws
        // ClassCastException.
        token.delegate =  (OnTokenRefreshResponseListener) context;

        /* If expiresIn is in the past, then the access token has expired...so refresh it */
        if(expiresIn <= Calendar.getInstance().getTimeInMillis())
            token.execute(BASE_URL + "/oauth/token",refreshToken) ;
        else {
            // Still valid: the delegate is called at once on the caller's thread, and the loading
            // view is not shown.
            token.delegate.onTokenChecked(true);
        }
        context = null;
        view = null;
    }

    /**
     * A nested task to refresh a current access token via server call
     *<br>
     *     Will get called every time that {@link AuthUtils#checkTokenForExpiration(Context, View)}
     *     detects the token has expired.
     */
    private static class AsyncRefreshToken extends AsyncTask<String, Void, JSONObject> {
        /**
         * Set before execute, since both doInBackground paths call it.
         */
        public OnTokenRefreshResponseListener delegate = null;

        JSONObject jObject = null;
        ImageView loading;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread; the given view must contain R.id.loading.
            loading = (ImageView) view.findViewById(R.id.loading);
            loading.bringToFront();
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        public JSONObject doInBackground(String... uriData) {
            JSONObject session = new JSONObject();
            boolean success = true;
            // uriData[0] is the endpoint and uriData[1] the refresh token; callers must keep that
            // order.
            String refreshToken = uriData[1];

            try {
                // Create URL
                URL endpoint = new URL(uriData[0]);

                // Create encoded credentials
                String creds = CLIENT_ID + ":" + CLIENT_SECRET;
                // NO_WRAP keeps the encoded credentials on one line, since a line break would
                // corrupt the header value.
                byte[] encodedBytes = Base64.encode(creds.getBytes(), Base64.NO_WRAP);
                creds = new String(encodedBytes);

                // Create HttpURLConnection
                HttpURLConnection myConnection = (HttpURLConnection) endpoint.openConnection();

                // Set headers
                myConnection.setRequestProperty("Authorization", "Basic " + creds);
                myConnection.setRequestProperty("cache-control", "no-cache");
                myConnection.setRequestProperty("postman-token", POSTMAN_TOKEN);
                myConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
                // Headers and method must be set before getOutputStream opens the connection.
                myConnection.setRequestMethod("POST");
                myConnection.setDoOutput(true);

                // Create body of request
                String parameters = "refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8");
                parameters += "&client_id=" + URLEncoder.encode(CLIENT_ID, "UTF-8");
                parameters += "&client_secret=" + URLEncoder.encode(CLIENT_SECRET, "UTF-8");
                parameters += "&grant_type=refresh_token";

                // Send the request
                OutputStream os = myConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(parameters);
                writer.flush();
                writer.close();
                os.close();

                // Get response from request
                InputStream responseStream = myConnection.getInputStream();
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(responseStream));

                // Decode that response
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;

                while ((inputStr = streamReader.readLine()) != null) {
                    responseStrBuilder.append(inputStr);
                }
                streamReader.close();
                myConnection.disconnect();

                jObject = new JSONObject(responseStrBuilder.toString());

                // For status 400 and above, getInputStream has already thrown, so that case goes
                // to the IOException handler instead of this check.
                if(myConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    editor.putString("token", jObject.getString("access_token"));
                    // Stored as an absolute time in epoch milliseconds, as LoginActivity does.
                    editor.putLong("expiresIn", Calendar.getInstance().getTimeInMillis() + jObject.getInt("expires_in") * 1000L);
                    editor.putString("tokenRefresh", jObject.getString("refresh_token"));
                    // apply writes in the background, while commit in the other branch blocks
                    // until written.
                    editor.apply();
                } else {
                    success = false;
                    editor.clear();
                    editor.commit();
                }

                // This runs on the worker thread, so the delegate must move UI work to the main
                // thread.
                delegate.onTokenChecked(success);

            } catch (IOException ex) {
                Log.e("I/O Exception", ex.getMessage());
                // Clearing drops every SessionInfo key, so the next check reads expiresIn as 0 and
                // refreshes with "DEFAULT".
                editor.clear();
                editor.apply();
                editor.commit();
                delegate.onTokenChecked(false);
            } catch (JSONException ex) {
                // Malformed JSON, or a reply missing a field, fails the check; stored values stay
                // as they were.
                Log.e("JSON Exception", ex.getMessage());
                delegate.onTokenChecked(false);
            }

            return jObject;
        }

        /**
         * Nothing runs here, so the loading view stays visible until the delegate hides it.
         */
        @Override
        protected void onPostExecute(JSONObject result) {

        }
    }
}
