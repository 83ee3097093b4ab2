/*
 * Sends fixed text messages over HTTP to a configurable endpoint and shows each reply on screen. A
 * button sends one rate message, while a toggle starts a heartbeat that posts once per second
 * through a Handler until the toggle is switched off or the activity is destroyed. Replies and
 * failures arrive on OkHttp callback threads and are stored in the two response string fields.
 * Those fields are then pushed to their text views through runOnUiThread, and the clear buttons
 * empty a field and redraw its view the same way.
 */
package com.i4m.vaderstad;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * Written by the click handler on the UI thread and by OkHttp callback threads; the display
     * runnable reads it when it runs, so the latest write is what appears.
     */
    String rateResponseStr; //string for holding response from server

    /**
     * Same sharing as the rate field, but filled by heartbeat replies and failures.
     */
    String heartbeatResponseStr;
    String ratePostString;
    /**
     * Read by each delayed heartbeat run to decide whether to schedule the next one.
     */
    boolean heartbeatToggleStatus = false;
    // The no-argument Handler binds to the looper of the calling thread; the activity is created
    // on the UI thread, so the heartbeat runs there.
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button rateButton = findViewById(R.id.rateButton);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Blanking the field first keeps a previous reply from staying on screen while
                    // the new request is pending.
                    rateResponseStr = "";
                    showRateReadings();

                    EditText rateSendEditText = findViewById(R.id.rateEditText);
                    String rateSendString = rateSendEditText.getText().toString();
                    Log.d("console", rateSendString);

                    // Returns as soon as the request is queued, so the reply reaches the screen
                    // later from the callback, not from this handler.
                    updateEcuRate();
                }catch(Exception e){
                    Log.d("console","Could not send rate");
                    rateResponseStr = "Could not send rate";
                    showRateReadings();
                    e.printStackTrace();
                }

            }
        });

        Button rateClearButton = findViewById(R.id.rateResponseClearButton);
        rateClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("console", "Rate clear button pressed");
                rateResponseStr = "";
                showRateReadings();
            }
        });

        Button heartbeatClearButton = findViewById(R.id.heartbeatResponseClearButton);
        heartbeatClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                heartbeatResponseStr = "";
                showHeartbeatReadings();
            }
        });

        ToggleButton heartbeatToggleButton = findViewById(R.id.heartbeatToggleButton);
        heartbeatToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // The toggle is enabled
                    heartbeatToggleStatus = true;
                    // Only the change to checked starts the loop; unchecking clears the flag and
                    // removes the pending run, so a quick off and on keeps a single loop.
                    cycleProcess();
                } else {
                    // The toggle is disabled
                    heartbeatToggleStatus = false;
                    handler.removeCallbacksAndMessages(null);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Ends the heartbeat chain with the activity; a recreated one restarts it from the toggle.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Builds a new client and a POST with a fixed body, taking the URL from the ecu.url system
     * property or the built-in default. It queues the request asynchronously and records the reply
     * text or the failure message in rateResponseStr.
     */
    void updateEcuRate(){
        //configure http client
        try{
            OkHttpClient client = new OkHttpClient();

            //set post url
            String postUrl = System.getProperty("ecu.url", "http://192.168.50.1:60002");

            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");    //"<content-type>; charset=utf-8"

            //hard-coded rate message
            ratePostString = "37{\"messageType\":2001,\"targetRate\":200.0}";
            Log.d("console", ratePostString);

            //configure request body
            RequestBody body = RequestBody.create(JSON, ratePostString);
            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url(postUrl)
                    .post(body)
                    .build();

            // Both callbacks run off the UI thread, which is why they update the screen only
            // through showRateReadings.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    rateResponseStr = "Request failed:\n" + e.toString();
                    showRateReadings();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The reply body can be read only once because string() consumes it; when
                    // there is no body, the field keeps its blank value and the screen is not
                    // refreshed.
                    if (response.body() != null) {
                        rateResponseStr = response.body().string();
                        showRateReadings();
                        Log.d("console", "ecu data: " + rateResponseStr);
                    }
                }

            });

        }catch (Exception e){
            Log.d("console", "could not updateEcu");
            e.printStackTrace();
        }
    }


    /**
     * Works like updateEcuRate but sends the heartbeat body and writes heartbeatResponseStr. Each
     * call starts a separate request, so if replies take longer than a second several can be in
     * flight, and whichever arrives last stays on screen.
     */
    void updateEcuHeartbeat(){
        //configure http client
        try{
            OkHttpClient client = new OkHttpClient();

            //set post url
            String postUrl = System.getProperty("ecu.url", "http://192.168.50.1:60002");

            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");    //"<content-type>; charset=utf-8"

            //hard-coded heartbeat JSON string
            String heartbeatString = "18{\"messageType\":2000}";

            RequestBody body = RequestBody.create(JSON, heartbeatString);
            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url(postUrl)
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    heartbeatResponseStr = "Request failed:\n" + e.toString();
                    showHeartbeatReadings();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Same single read of the body as the rate reply.
                    if (response.body() != null) {
                        heartbeatResponseStr = response.body().string();
                        showHeartbeatReadings();
                        Log.d("console", "ecu data: " + heartbeatResponseStr);
                    }
                }

            });

        }catch (Exception e){
            Log.d("console", "could not updateEcu");
            e.printStackTrace();
        }
    }

    /**
     * Safe to call from any thread, because runOnUiThread runs the runnable at once on the UI
     * thread and otherwise queues it there, where the view may be touched.
     */
    void showRateReadings(){
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView rateResText = findViewById(R.id.rateResponseTextView);
                    rateResText.setText(rateResponseStr);
                }
            });

        }catch (Exception e){
            Log.d("console", "could not showReadings");
        }
    }

    /**
     * Mirrors showRateReadings for the heartbeat field and its text view.
     */
    void showHeartbeatReadings(){
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView h_beatResText = findViewById(R.id.heartbeatResponseTextView);
                    h_beatResText.setText(heartbeatResponseStr);
                }
            });

        }catch (Exception e){
            Log.d("console", "could not showReadings");
        }
    }


    /**
     * Sends one heartbeat immediately and then schedules a check 1000 ms later that calls this
     * method again. While the toggle stays on, posts therefore go out at roughly 0 s, 1 s, 2 s and
     * so on, each one scheduled only after the previous request has been queued.
     */
    public void cycleProcess() {
        updateEcuHeartbeat();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Switching the toggle off or destroying the activity removes this run before it
                // fires.
                if (heartbeatToggleStatus) {   // double-check that we're still turned on
                    cycleProcess();
                }
            }
        }, 1000);

    }




}
