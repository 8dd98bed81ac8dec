/*
 * Settings screen for a serial-device reader. It stores connection type, baud rate, port, product
 * mode and board type in UserPreference and shows them in five spinners. On each resume,
 * ResetSetting fills missing preferences with defaults and reloads them into the session fields.
 * It then starts SerialDeviceService if needed, binds to it and rebuilds the spinners through
 * initLayout; onPause unbinds. Once bound, the service holds MyHandler and posts serial data and
 * CTS/DSR line changes back through it. Saving schedules a relaunch broadcast and then ends the
 * process.
 */
package com.lorrirex.productsensor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrirex.service.SerialDeviceService;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Created in onCreate and handed to the service when the bind completes. It holds only a weak
     * reference to this activity.
     */
    private MyHandler mHandler;
    public UserPreference UserPreference = new UserPreference();
    /**
     * Set when the bind completes and cleared on disconnect, so it is null before binding and
     * after the service goes away.
     */
    private SerialDeviceService service;
    Context c = this;
    TextView none;

    Spinner spr_connection,spr_baudrate,spr_port,spr_productmode,spr_board_type;
    /**
     * Copies of the stored preferences, refreshed by ResetSetting. initLayout puts each one at
     * position 0 of its spinner.
     */
    String session_connection,session_baudrate,session_port,session_productmode,session_board_type;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        mHandler = new MyHandler(this);

        // Built in onCreate, before onResume runs, because ResetSetting binds with this object and
        // onPause unbinds with the same instance.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder binder) {
                service = ((SerialDeviceService.ServiceBinder) binder).getService();
                // Gives the service this activity's handler. Because the handler was created on
                // the main thread, the service's messages arrive in MyHandler on that thread.
                service.setHandler(mHandler);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                service = null;
            }
        };


        // Lifts all StrictMode thread checks for the main thread, so disk or network work done on
        // it is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Must run before ResetSetting reads preferences in onResume.
        UserPreference.init(c);

        spr_productmode = findViewById(R.id.spr_product_mode);
        spr_connection = findViewById(R.id.spr_connection);
        spr_baudrate = findViewById(R.id.spr_baudrate);
        spr_port = findViewById(R.id.spr_port);
        spr_board_type = findViewById(R.id.spr_board_type);
        none = findViewById(R.id.none);

        final Button buttonSave = findViewById(R.id.btn_save);
        buttonSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onClickSave();
            }
        });

        getSupportActionBar().setTitle(getSupportActionBar().getTitle() + " v3.2.0");
    }

    public void onClickSave(){
        restartApp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.header_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.read_tag:
                Intent intent = new Intent(this,ReaderActivity.class);
                startActivity(intent);
                break;
            case R.id.exit:
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Schedules a broadcast to RelaunchReceiver three seconds from now, then ends the process. The
     * alarm must be set before System.exit, because nothing after exit runs; for a call at
     * 12:00:00 the alarm fires at 12:00:03. RTC_WAKEUP lets the alarm fire even if the device is
     * asleep.
     */
    public void restartApp() {
        Intent mStartActivity = new Intent(getBaseContext(), RelaunchReceiver.class);
        // The PendingIntent targets a broadcast receiver rather than an activity, so the alarm
        // delivers a broadcast when it fires.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, mStartActivity, 0);
        AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, 3);
        mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), mPendingIntent);
        System.exit(0);
    }

    /**
     * Stops the service first if it is already running, then starts it again and shows a toast.
     */
    public void restartService(){
        if(SerialDeviceService.isRunning(getApplicationContext())){
            Intent intent = new Intent(this, SerialDeviceService.class);
            stopService(intent);
        }

        Intent intent = new Intent(this, SerialDeviceService.class);
        startService(intent);

        Toast.makeText(this,"Restarting service", Toast.LENGTH_LONG).show();
    }

    /**
     * Each return to the foreground reloads settings, rebinds to the service and rebuilds the
     * spinners.
     */
    protected void onResume(){
        super.onResume();

        ResetSetting();
    }

    protected void onPause(){
        super.onPause();

        // Pairs with the bindService call in ResetSetting: each resume binds once and each pause
        // unbinds once.
        unbindService(serviceConnection);
    }

    public void ResetSetting(){
        // A stored value shorter than one character counts as unset and gets a default: USB,
        // 115200, NFC / Active Product and /dev/ttyS4. Board type has no default.
        if(UserPreference.getStringShared("session_connection").length() < 1){
            UserPreference.putString("session_connection", "USB");
            session_connection = "USB";
        }

        if(UserPreference.getStringShared("session_baudrate").length() < 1){
            UserPreference.putString("session_baudrate", "115200");
            session_baudrate = "115200";
        }

        if(UserPreference.getStringShared("session_productmode").length() < 1){
            UserPreference.putString("session_productmode", "NFC / Active Product");
            session_productmode = "NFC / Active Product";
        }

        if(UserPreference.getStringShared("session_port").length() < 1){
            UserPreference.putString("session_port", "/dev/ttyS4");
            session_port = "/dev/ttyS4";
        }

        // All five fields are reread from storage after any defaults are written, so they hold the
        // stored values whether or not a default was applied.
        session_connection = UserPreference.getStringShared("session_connection");
        session_baudrate = UserPreference.getStringShared("session_baudrate");
        session_port = UserPreference.getStringShared("session_port");
        session_productmode = UserPreference.getStringShared("session_productmode");
        session_board_type = UserPreference.getStringShared("session_board_type");

        // A service started with startService stays alive on its own, so it keeps running after
        // onPause unbinds.
        if(!SerialDeviceService.isRunning(getApplicationContext())){
            Log.d(TAG,"Service not ruiing. Starting...");

            Toast.makeText(this,"Starting Service", Toast.LENGTH_LONG).show();

            Intent intent = new Intent(this, SerialDeviceService.class);
            startService(intent);
        }else{
            Log.d(TAG,"Service is exist. Bind to service...");
        }

        Intent intent = new Intent(this, SerialDeviceService.class);
        // BIND_AUTO_CREATE creates the service if it is not yet running. The connection callback
        // arrives later, so the service field stays null until then.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        initLayout();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run(){

            }
        },2000);
    }

    public void initLayout(){
        // Each array starts with the current session value, so the spinner's default position 0
        // shows the saved choice, and that value may appear again further down. For example, with
        // port /dev/ttyS4 the list reads /dev/ttyS4, /dev/ttyGS3, … and then /dev/ttyS4 again.
        String[] connection = { session_connection,"Serial Port","USB","Bluetooth" },
                baudrate = { session_baudrate,"9600","19200","38400","57600","115200","230400","460800","500000","576000","921600" },
                productmode = { session_productmode,"NFC / Active Product","NFC / Passive Product","Barcode/QR Code Serial No. Scanner / Passive Product" },
                board_type = { session_board_type,"11","10" },
                port = { session_port, "/dev/ttyGS3", "/dev/ttyGS2", "/dev/ttyGS1", "/dev/ttyGS0", "/dev/ttyS4", "/dev/ttyS3", "/dev/ttyS2", "/dev/ttyS1", "/dev/ttyS0", "/dev/ttyFIQ0" };


        // GONE removes the port spinner from the layout, while INVISIBLE keeps its space. Serial
        // Port is the only connection type that shows the spinner.
        if(session_connection.equals("USB")){
            spr_port.setVisibility(View.GONE);
            none.setVisibility(View.VISIBLE);
        }else if(session_connection.equals("Serial Port")){
            spr_port.setVisibility(View.VISIBLE);
            none.setVisibility(View.GONE);
        }else {
            spr_port.setVisibility(View.INVISIBLE);
            none.setVisibility(View.GONE);
        }

        ArrayAdapter<String> adapter_connection = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, connection),

        adapter_baudrate = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, baudrate),

        adapter_port = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, port),

        adapter_productmode = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, productmode);

        ArrayAdapter<String> adapter_board_type = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, board_type);

        spr_connection.setAdapter(adapter_connection);

        spr_baudrate.setAdapter(adapter_baudrate);

        spr_port.setAdapter(adapter_port);

        spr_productmode.setAdapter(adapter_productmode);

        spr_board_type.setAdapter(adapter_board_type);

        // Each listener writes the chosen entry straight to UserPreference under its session key.
        // The session fields are not updated until the next ResetSetting.
        AdapterView.OnItemSelectedListener connectionListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {

                UserPreference.putString("session_connection", connection[position]);

                // USB and Bluetooth hide the port spinner and show the none view. Only Serial Port
                // shows the spinner and hides none.
                if(connection[position].equals("USB")) {
                    spr_port.setVisibility(View.INVISIBLE);
                    none.setVisibility(View.VISIBLE);
                }
                else if(connection[position].equals("Bluetooth")){
                    spr_port.setVisibility(View.INVISIBLE);
                    none.setVisibility(View.VISIBLE);
                }else if(connection[position].equals("Serial Port")) {
                    spr_port.setVisibility(View.VISIBLE);
                    none.setVisibility(View.GONE);
                }else{
                    spr_port.setVisibility(View.INVISIBLE);
                    none.setVisibility(View.GONE);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        },

        baudrateListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                UserPreference.putString("session_baudrate",baudrate[position]);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        },

        portListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                UserPreference.putString("session_port", port[position]);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        },

        productmodeListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                UserPreference.putString("session_productmode",productmode[position]);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        },

        boardTypeListener = new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                UserPreference.putString("session_board_type",board_type[position]);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };


        // Listeners are attached after the adapters. When a spinner reports its initial selection
        // at position 0, its listener stores the value that is already saved.
        spr_connection.setOnItemSelectedListener(connectionListener);
        spr_baudrate.setOnItemSelectedListener(baudrateListener);
        spr_port.setOnItemSelectedListener(portListener);
        spr_productmode.setOnItemSelectedListener(productmodeListener);
        spr_board_type.setOnItemSelectedListener(boardTypeListener);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Holds the activity only weakly, so queued messages from the service do not keep a destroyed
     * activity in memory. Each message checks first that the activity still exists.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        public MyHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if(mActivity.get() == null)
                return ;

            switch (msg.what) {
                // msg.obj is expected to be a String. A failed cast is caught and printed, and a
                // null payload is ignored.
                case SerialDeviceService.MESSAGE_FROM_SERIAL_PORT:
                    try {
                        String datareceived = (String)msg.obj;

                        if(datareceived != null){
                            if(mActivity.get() != null)
                                mActivity.get().addReceivedData(datareceived);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    break;
                // CTS and DSR changes are only logged and shown in a toast.
                case SerialDeviceService.CTS_CHANGE:
                    Log.d(TAG,"CTS_CHANGE");
                    Toast.makeText(mActivity.get(),"CTS_CHANGE",Toast.LENGTH_LONG).show();
                    break;
                case SerialDeviceService.DSR_CHANGE:
                    Log.d(TAG,"DSR_CHANGE");
                    Toast.makeText(mActivity.get(),"DSR_CHANGE",Toast.LENGTH_LONG).show();
                    break;
                // Any other what value is logged as an error and dropped.
                default:
                    Log.e(TAG, "Unknown message");
            }
        }
    }

    /**
     * Received serial text is only written to the log under the MainActivity/Received tag.
     */
    private void addReceivedData(String str){
        if(str != null)
            Log.i(TAG + "/Received",str);
    }

}
