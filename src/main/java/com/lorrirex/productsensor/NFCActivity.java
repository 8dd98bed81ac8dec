/*
 * Settings screen for an NFC reader link. Five spinners let the user pick the connection type,
 * baud rate, serial port, product mode and board type, and each pick is written straight to
 * UserPreference under a session_* key. On every resume, ResetSetting fills missing preferences
 * with defaults, loads them into the session_* fields, restarts NfcService and rebuilds the
 * spinners through initLayout, which puts the saved value first in each list. The save button and
 * the exit menu item both call run, which restarts NfcService and closes the screen two seconds
 * later, while the read_tag item opens ReaderActivity.
 */
package com.lorrirex.productsensor;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrirex.service.NfcService;

public class NFCActivity extends AppCompatActivity {

    private static final String LOG_TAG = "NFCActivity";
    private CheckBox checkBoxA;
    private CheckBox checkBoxB;
    /**
     * Preference wrapper shared by every method here; init must run in onCreate before
     * ResetSetting reads or writes any key.
     */
    public UserPreference UserPreference = new UserPreference();
    Context c = this;

    Spinner spr_connection,spr_baudrate,spr_port ,spr_productmode,spr_board_type;
    TextView none;
    /**
     * Filled from preferences in ResetSetting; initLayout puts each one first in its spinner list,
     * so they must be set before it runs.
     */
    String session_connection ,session_baudrate ,session_port,session_productmode,session_board_type;

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_layout);
        // Lets every operation run on this thread without StrictMode flagging it, so blocking
        // calls made from the UI thread are not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        UserPreference.init(c);

        spr_connection = findViewById(R.id.spr_connection);
        spr_baudrate = findViewById(R.id.spr_baudrate);
        spr_port = findViewById(R.id.spr_port);
        spr_productmode = findViewById(R.id.spr_product_mode);
        spr_board_type = findViewById(R.id.spr_board_type);
        none = findViewById(R.id.none);

        Button btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // No separate save step is needed here because each spinner listener already
                // stored its choice; this only restarts the service and closes the screen.
                run();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.header_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.exit:
                // Exit behaves exactly like the save button.
                run();
                return true;
            case R.id.read_tag:
                toReaderActivity();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void toReaderActivity() {
        Intent intent = new Intent(this, ReaderActivity.class);
        startActivity(intent);
    }
    /**
     * Stops NfcService if it is already running, then starts it, so a new instance starts after
     * the choices are stored; the activity finishes once the 2000 ms timer ends, and the 1000 ms
     * tick does nothing because onTick is empty.
     */
    public void run() {
        if (isMyServiceRunning(NfcService.class)) {
            Log.d(LOG_TAG, "Stop Service.");
            Intent intent = new Intent(this,NfcService.class);
            stopService(intent);
        }
        Intent intent = new Intent(this,NfcService.class);
        startService(intent);
        new CountDownTimer(2000, 1000) {
            public void onTick(long millisUntilFinished) {  }
            public void onFinish() {
                NFCActivity.this.finish();
            }
        }.start();
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services with no cap; a match is by fully
        // qualified class name, and the first hit returns true.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on each return, for example back from ReaderActivity, so the
        // spinners and the service follow the stored values.
        ResetSetting();
    }
    public void ResetSetting() {

        // An empty stored value counts as unset and gets a default, so a first launch stores
        // "USB", "115200", "Passive" and "dev/ttyS3"; board type gets no default here.
        if (UserPreference.getStringShared("session_connection").length() < 1) {
            UserPreference.putString("session_connection", "USB");
            session_connection = "USB";
        }
        if (UserPreference.getStringShared("session_baudrate").length() < 1) {
            UserPreference.putString("session_baudrate", "115200");
            session_baudrate = "115200";
        }

        if (UserPreference.getStringShared("session_productmode").length() < 1) {
            UserPreference.putString("session_productmode", "Passive");
            session_productmode = "Passive";
        }
        if (UserPreference.getStringShared("session_port").length() < 1) {
            UserPreference.putString("session_port", "dev/ttyS3");
            session_port = "dev/ttyS3";
        }

        // Reread every key after the defaults are written, so each field holds what preferences
        // now contain; this replaces the assignments made in the blocks above.
        session_connection = UserPreference.getStringShared("session_connection");
        session_baudrate = UserPreference.getStringShared("session_baudrate");
        session_port = UserPreference.getStringShared("session_port");
        session_productmode = UserPreference.getStringShared("session_productmode");
        session_board_type = UserPreference.getStringShared("session_board_type");

        // Same stop-then-start restart as in run, but the activity stays open.
        if (isMyServiceRunning(NfcService.class)) {
            Log.d(LOG_TAG, "Stop Service.");
            Intent intent = new Intent(this,NfcService.class);
            stopService(intent);
        }
        Intent intent = new Intent(this,NfcService.class);
        startService(intent);

        initLayout();
    }
    public void initLayout() {
        // Each list starts with the stored value, so the spinner's default position 0 shows the
        // current choice; that value also appears again lower down, for example {"USB", "Serial
        // Port", "USB"} on a first launch.
        final String[] connection = {session_connection, "Serial Port", "USB"};
        final String[] baudrate = {session_baudrate,  "9600", "19200", "38400", "57600", "115200", "230400", "460800", "500000", "576000", "921600"};
        final String[] productmode = {session_productmode,  "Active", "Passive"};
        final String[] board_type = {session_board_type,  "11", "10"};
        final String[] port = {session_port, "dev/ttyGS3", "dev/ttyGS2", "dev/ttyGS1", "dev/ttyGS0", "dev/ttyS4", "dev/ttyS3", "dev/ttyS2", "dev/ttyS1", "dev/ttyS0", "dev/ttyFIQ0"};

        // Sets the starting visibility: "USB" removes the port spinner and shows the none label,
        // "Serial Port" shows the spinner, and any other value hides it but keeps its space.
        if(session_connection.equals("USB")){
            spr_port.setVisibility(View.GONE);
            none.setVisibility(View.VISIBLE);
        }else if(session_connection.equals("Serial Port")){
            spr_port.setVisibility(View.VISIBLE);
            none.setVisibility(View.GONE);
        }else{
            spr_port.setVisibility(View.INVISIBLE);
            none.setVisibility(View.GONE);
        }

        ArrayAdapter connectionAdapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, connection);
        ArrayAdapter baudrateAdapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, baudrate);
        ArrayAdapter portAdapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, port);
        ArrayAdapter productModeAdapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, productmode);
        ArrayAdapter boardTypeAdapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, board_type);

        spr_connection.setAdapter(connectionAdapter);
        spr_baudrate.setAdapter(baudrateAdapter);
        spr_port.setAdapter(portAdapter);
        spr_productmode.setAdapter(productModeAdapter);
        spr_board_type.setAdapter(boardTypeAdapter);

        // Saves the chosen entry at once; Android also calls this for the initial position 0 after
        // the adapter is set, which only writes back the value that is already stored.
        AdapterView.OnItemSelectedListener selectConnection = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                UserPreference.putString("session_connection", connection[i]);
                if(connection[i].equals("USB")){
                    spr_port.setVisibility(View.INVISIBLE);
                    none.setVisibility(View.VISIBLE);
                }else if(connection[i].equals("Serial Port")){
                    spr_port.setVisibility(View.VISIBLE);
                    none.setVisibility(View.GONE);
                }else{
                    spr_port.setVisibility(View.INVISIBLE);
                    none.setVisibility(View.GONE);
                }
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        AdapterView.OnItemSelectedListener selectBaudrate = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                UserPreference.putString("session_baudrate", baudrate[i]);
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        AdapterView.OnItemSelectedListener selectPort = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                UserPreference.putString("session_port", port[i]);
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        AdapterView.OnItemSelectedListener selectProductMode = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                UserPreference.putString("session_productmode", productmode[i]);
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        AdapterView.OnItemSelectedListener selectBoardType = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                UserPreference.putString("session_board_type", board_type[i]);
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        // Listeners are attached after the adapters, and each one indexes the same final array its
        // adapter shows, so position i maps straight to the string that is stored.
        spr_connection.setOnItemSelectedListener(selectConnection);
        spr_baudrate.setOnItemSelectedListener(selectBaudrate);
        spr_port.setOnItemSelectedListener(selectPort);
        spr_productmode.setOnItemSelectedListener(selectProductMode);
        spr_board_type.setOnItemSelectedListener(selectBoardType);


    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
