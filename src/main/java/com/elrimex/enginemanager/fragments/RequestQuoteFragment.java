/*
 * Shows a quote request dialog for one part. newInstance packs part, cycle, variant and token
 * values into arguments, onCreate unpacks them, and onViewCreated fills three labels and wires the
 * buttons. The request button checks the fleet id and authorities saved in the SessionInfo
 * preferences and, if online, runs AsyncRequestQuote, which sends a PUT carrying the token as a
 * bearer header off the main thread. While it runs, the dialog hides behind the activity's loading
 * image. On reply it shows a check mark or a message dialog, chosen by the status field of the
 * JSON body.
 */
package com.elrimex.enginemanager.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.activities.LoginActivity;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.utils.CurrencyUtils;
import com.elrimex.enginemanager.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestQuoteFragment extends DialogFragment implements OnDialogFragmentClosedListener {

    /**
     * Read in onCreate from the arguments newInstance sets, and later in onViewCreated and the
     * request click, so each dialog keeps its own values, also when the system recreates it.
     */
    private static String BASE_URL;
    /**
     * Sent as the bearer credential on the quote request.
     */
    private String token;
    private int cycleValue;
    private int cyclesRemaining;
    private String partNumber;
    private int partId;
    private int engineVariantId;
    /**
     * Set in onViewCreated from SessionInfo; 0, the default when the key is missing, blocks the
     * request.
     */
    private int fleetId;
    /**
     * Tested as one string with contains, so any stored text holding VIEW_EM_EVENT passes; empty
     * when the key is missing, which fails the test.
     */
    private String authAuthorities;

    public RequestQuoteFragment() {
        // Required empty public constructor
    }

    public static RequestQuoteFragment newInstance(
            int partId,
            String partNumber,
            int cyclesRemaining,
            int cycleValue,
            int engineVariantId,
            String token
        ) {

        RequestQuoteFragment fragment = new RequestQuoteFragment();
        // Not cancelable, so back or a touch outside does not close it; only Cancel, the close
        // icon, or a 200 or 401 reply dismisses it.
        fragment.setCancelable(false);

        Bundle args = new Bundle();
        args.putInt("partId", partId);
        args.putString("partNumber", partNumber);
        args.putInt("cyclesRemaining", cyclesRemaining);
        args.putInt("cycleValue", cycleValue);
        args.putString("token", token);
        args.putInt("engineVariantId", engineVariantId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        partId = getArguments().getInt("partId");
        partNumber = getArguments().getString("partNumber");
        cyclesRemaining = getArguments().getInt("cyclesRemaining");
        cycleValue = getArguments().getInt("cycleValue");
        token = getArguments().getString("token");
        engineVariantId = getArguments().getInt("engineVariantId");
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after the dialog exists, so getDialog() has a window here; dimAmount 0 with
        // the dim flag set leaves the activity behind undimmed.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.0f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_request_quote, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // Read at each view creation, so a session change shows up the next time the dialog is
        // built, not while it is open.
        final SharedPreferences sharedPreferences = getActivity()
                .getSharedPreferences("SessionInfo", getActivity().MODE_PRIVATE);

        fleetId = sharedPreferences.getInt("fleetId", 0);
        authAuthorities = sharedPreferences.getString("authAuthorities", "");

        TextView labelPartNumber = (TextView) view.findViewById(R.id.labelPartNumber);
        TextView labelCyclesRemaining = (TextView) view.findViewById(R.id.labelCyclesRemaining);
        TextView labelCycleValue = (TextView) view.findViewById(R.id.labelCycleValue);

        // Empty or zero values show as "-", e.g. cyclesRemaining 0 gives "-" and 1500 gives
        // "1500".
        String pNumber =  partNumber.equals("") ? "-" : partNumber;

        String cyclesRemain =  cyclesRemaining == 0 ? "-" : Integer.toString(cyclesRemaining);
        String cValue =  cycleValue == 0 ? "-" : CurrencyUtils.format(cycleValue);

        labelPartNumber.setText(pNumber);
        labelCyclesRemaining.setText(cyclesRemain);
        labelCycleValue.setText(cValue);

        Button buttonRequest = (Button) view.findViewById(R.id.buttonRequest);
        buttonRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Static field, reassigned on every click from the string resource, so all
                // instances share the last value read.
                BASE_URL = getResources().getString(R.string.base_url);

                String url;

                //test for a fleetId
                if (fleetId == 0) {
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_fleet), 2);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(messageFragment, "fragment_message")
                            .commitNowAllowingStateLoss();

                    return;
                }

                // Checks run in the order fleet, authority, connection; the first failure shows
                // its message and returns. Both errors pass code 2, the code
                // onDialogFragmentClosed here maps to LoginActivity.
                if (!authAuthorities.contains("VIEW_EM_EVENT")) {
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_auth_view), 2);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(messageFragment, "fragment_message")
                            .commitNowAllowingStateLoss();

                    return;
                }

                if (NetworkUtils.haveConnection(getActivity())) {
                    // With partId 12 and engineVariantId 3 this yields BASE_URL +
                    // "/api/inventory/quote?inventoryId=12&engineVariantId=3"; execute passes url
                    // and token as params[0] and params[1].
                    url = BASE_URL + "/api/inventory/quote?inventoryId=" + partId + "&engineVariantId=" + engineVariantId;
                    new RequestQuoteFragment.AsyncRequestQuote().execute(url, token);
                }
                else {
                    NoConnectionFragment noConnectionFragment =
                            NoConnectionFragment.newInstance(0);

                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(noConnectionFragment, "fragment_no_connection")
                            .commitNowAllowingStateLoss();
                }

            }
        });

        Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ImageView buttonClose = (ImageView) view.findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Non-static inner class, so it can reach the fragment's getActivity, isAdded and dismiss;
     * doInBackground runs on a worker thread and the other callbacks run on the main thread.
     */
    public class AsyncRequestQuote extends AsyncTask<String, Void, JSONObject> {

        /**
         * Stays null if any step throws, which onPostExecute treats as status 0.
         */
        JSONObject jObject = null;
        @Override
        protected void onPreExecute() {
            setLoadingVisibility(true);
        }

        @Override
        public JSONObject doInBackground(String... params) {

            try {

                String  jwt = params[1];

                URL url = new URL(params[0]);

                // No body is written; the PUT carries its inputs only in the query string.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Authorization", "Bearer " + jwt);
                urlConnection.setRequestProperty("Content-Type", "application/json");

                //REQUEST METHOD
                urlConnection.setRequestMethod("PUT");
                // getInputStream sends the request and throws IOException for HTTP codes of 400
                // and above, so those replies reach onPostExecute as null.
                InputStream in = urlConnection.getInputStream();


                //TURN INBOUND STREAM INTO A STRING, THEN MAKE JSON OBJECT
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;

                // readLine drops the line breaks, which JSON parsing does not need.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
                urlConnection.disconnect();

                //extract the json
                jObject = new JSONObject(result.toString());

            } catch (MalformedURLException e) {
                Log.e("Malformed URL Exception", e.getMessage());
            } catch (IOException e) {
                Log.e("I/O Exception", e.getMessage());
            } catch (JSONException e) {
                Log.e("JSON Exception", e.getMessage());
            }


            return jObject;
        }


        @Override
        protected void onPostExecute(JSONObject msg) {

            // A rotation while the request ran detached this dialog; its recreated copy shows
            // again without the spinner, and this reply has no screen to go to.
            if (!isAdded()) {
                return;
            }

            // Runs before any branch, so the spinner comes down after 500 ms even when the dialog
            // is then dismissed.
            setLoadingVisibility(false);

            // 0 means no usable status: a null reply, or a missing or JSON-null status, falls
            // through to the final else.
            int returnCode = 0;

            try {
                //the status comes from the response body, not from the HTTP code
                if (msg != null) {
                    if (!msg.isNull("status")) {
                        // If status is present but not numeric, getInt throws JSONException; the
                        // catch below only logs it, so no message dialog appears.
                        returnCode = msg.getInt("status");
                    }
                }

                // Only 200 and 401 dismiss this dialog; after 403, 503 or any other code it stays
                // open so the user can retry or cancel.
                if(returnCode == 200) {
                    CheckMarkFragment checkMarkFragment = CheckMarkFragment.newInstance();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(checkMarkFragment, "fragment_check_mark")
                            .commitNowAllowingStateLoss();
                    dismiss();

                } else if (returnCode == 401) {
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_401), 0);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(messageFragment, "fragment_message")
                            .commitNowAllowingStateLoss();

                    dismiss();
                } else if (returnCode == 403) {
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_403), 0);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(messageFragment, "fragment_message")
                            .commitNowAllowingStateLoss();

                } else if (returnCode == 503) {
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_503), 0);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(messageFragment, "fragment_message")
                            .commitNowAllowingStateLoss();
                } else {
                    MessageFragment messageFragment = MessageFragment.newInstance(getResources().getString(R.string.error_other), 0);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(messageFragment, "fragment_message")
                            .commitNowAllowingStateLoss();
                }

            } catch (JSONException e) {

                Log.e("JSON Exception", e.getMessage());

            }
        }

        /**
         * R.id.loading is looked up in the activity's layout, not this dialog's, so the host must
         * contain it. Showing the spinner hides the dialog's own view so only the spinner is seen.
         */
        public void setLoadingVisibility(boolean visible) {

            final boolean isVisible = visible;
            final ImageView loading = (ImageView)getActivity().findViewById(R.id.loading);
            loading.bringToFront();
            // Both callers run on the main thread, where runOnUiThread runs the Runnable at once.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isVisible){
                        if(getView() != null) {
                            getView().setVisibility(View.GONE);
                        }
                        loading.setVisibility(View.VISIBLE);
                    } else {
                        // Restoring the dialog waits 500 ms; getView() is checked again then
                        // because a dismiss in the meantime leaves no view.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(getView() != null) {
                                    getView().setVisibility(View.VISIBLE);
                                }
                                loading.setVisibility(View.GONE);
                            }
                        }, 500);
                    }
                }
            });
        }

    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDialogFragmentClosed(int code) {

        // Code 2 opens LoginActivity without a transition animation; other codes are ignored.
        if(code == 2) {
            Intent login = new Intent(getActivity(), LoginActivity.class);
            login.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(login);
        }

    }

    public void onServerUnavailableFragmentClosed() {


    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
