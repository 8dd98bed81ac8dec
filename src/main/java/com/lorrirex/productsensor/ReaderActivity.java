/*
 * Shows identifiers read by a USB serial device and links them to product SKUs through an HTTP API
 * whose location comes from a local i3D service. On each resume the activity registers for USB
 * status broadcasts, asks the local service for its settings, restarts and binds
 * SerialDeviceService, and gives it MyHandler. Strings starting with "scan:" or "nfc:" arrive
 * through that handler in addReceivedData, which fills the shared Entity, looks up its product
 * with displayEntityData and shows the link panel. Once the settings arrive, updateProductDropdown
 * fills the SKU spinner. Choosing an item fills the text field, and the link button sends that SKU
 * through linkToSku, which offers an overwrite retry when the API reports the identifier as
 * already assigned.
 */
package com.lorrirex.productsensor;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.felhr.usbserial.UsbSerialInterface;
import com.lorrirex.service.SerialDeviceService;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the link button and item listener for the SKU spinner; both
 * are attached in code, in onCreate and updateProductDropdown.
 */
public class ReaderActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = ReaderActivity.class.getSimpleName();
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final int USB_PERMISSION_GRANTED = 0;
    private static final int NO_USB = 1;
    private static final int USB_DISCONNECTED = 2;
    private static final int USB_NOT_SUPPORTED = 3;
    private static final int USB_PERMISSION_NOT_GRANTED = 4;
    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected; the delayed
     * status check in onResume tests it for null.
     */
    private SerialDeviceService service;
    TextView tvReaderValue;
    TextView tvProductInfoValue;
    Button btnLinkSku;
    EditText etLinkSku;
    TextView tvProductSkuValue;
    LinearLayout ll_link_to_sku;
    TextView tvLinkToSkuTitle;
    /**
     * Created once in onCreate and handed to the service on each connect, so serial data and
     * line-change messages are handled on the main thread in handleMessage.
     */
    private MyHandler mHandler;
    private ServiceConnection serviceConnection;
    /**
     * The identifier currently on screen: replaced in onResume, filled by addReceivedData and read
     * by the link button and the link result dialogs.
     */
    private Entity entity;
    /**
     * Null until get_i3d_info answers with status "1"; linkToSku refuses to send while it is null.
     */
    private i3D_Settings settings;
    TextView tvNFC_Reader_Status;
    Spinner spLinkSku;
    /**
     * Turns the service's USB status broadcasts into short toasts. Each action is first mapped to
     * one of the local codes; any action not listed maps to -1 and is only logged.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int case_value;
            switch (intent.getAction()) {
                case "com.lorrirex.productsensor.USB_PERMISSION_GRANTED":
                    case_value = USB_PERMISSION_GRANTED;
                    break;
                case "com.lorrirex.productsensor.NO_USB":
                    case_value = NO_USB;
                    break;
                case "com.lorrirex.productsensor.USB_DISCONNECTED":
                    case_value = USB_DISCONNECTED;
                    break;
                case "com.lorrirex.productsensor.USB_NOT_SUPPORTED":
                    case_value = USB_NOT_SUPPORTED;
                    break;
                case "com.lorrirex.productsensor.USB_PERMISSION_NOT_GRANTED":
                    case_value = USB_PERMISSION_NOT_GRANTED;
                    break;
                default:
                    case_value = -1;
            }
            switch (case_value) {
                case USB_PERMISSION_GRANTED:
                    Toast.makeText(context, getString(R.string.usb_permission_granted), Toast.LENGTH_SHORT).show();
                    break;
                case NO_USB:
                    Toast.makeText(context, getString(R.string.no_usb), Toast.LENGTH_SHORT).show();
                    break;
                case USB_PERMISSION_NOT_GRANTED:
                    Toast.makeText(context, getString(R.string.usb_permission_not_granted), Toast.LENGTH_SHORT).show();
                    break;
                case USB_DISCONNECTED:
                    Toast.makeText(context, getString(R.string.usb_disconnected), Toast.LENGTH_SHORT).show();
                    break;
                case USB_NOT_SUPPORTED:
                    Toast.makeText(context, getString(R.string.usb_not_supported), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Log.e(TAG, "Unknown action");
            }
        }
    };
    /**
     * Initialised in onCreate with the application context before the board type is read from it.
     */
    public UserPreference UserPreference = new UserPreference();
    /**
     * Read once at creation from the shared preference key of the same name.
     */
    private String session_board_type;
    private String buffer = "";
    /**
     * Parallel arrays: products_name[i] is the spinner label and products_sku[i] is its SKU, so
     * one spinner position indexes both. Both stay empty until the product list arrives.
     */
    private String[] products_name = new String[]{};
    private String[] products_sku = new String[]{};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised before any request is built; every HTTP call in this activity goes through
        // this library.
        AndroidNetworking.initialize(getApplicationContext());
        setContentView(R.layout.reader_layout);

        mHandler = new MyHandler(this);

        // Only defined here; onResume binds with it and onPause unbinds it.
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((SerialDeviceService.ServiceBinder) binder).getService();
                Toast.makeText(ReaderActivity.this, "Connected!", Toast.LENGTH_SHORT).show();
                // From this point on, the service posts its serial data and line-change messages
                // to mHandler.
                service.setHandler(mHandler);
            }

            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };

        tvReaderValue = findViewById(R.id.tvReaderValue);
        ll_link_to_sku = findViewById(R.id.ll_link_to_sku);
        tvProductInfoValue = findViewById(R.id.tvProductInfoValue);
        tvLinkToSkuTitle = findViewById(R.id.tvLinkToSkuTitle);
        // Hidden until a scan or NFC read fills the entity.
        ll_link_to_sku.setVisibility(View.GONE);
        etLinkSku = findViewById(R.id.etLinkSku);
        btnLinkSku = findViewById(R.id.btnLinkSku);
        btnLinkSku.setOnClickListener(this);
        tvProductSkuValue = findViewById(R.id.tvProductSkuValue);
        tvNFC_Reader_Status = findViewById(R.id.tvNFC_Reader_Status);
        spLinkSku = findViewById(R.id.spLinkSku);
        UserPreference.init(getApplicationContext());
        session_board_type = UserPreference.getStringShared("session_board_type");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with unregisterReceiver in onPause, so each registration is matched by one
        // unregistration per pause.
        setFilters();

        // A fresh Entity on every resume, and the link panel hidden until the next read, so a value
        // read before pausing is not offered for linking afterwards.
        entity = new Entity();
        ll_link_to_sku.setVisibility(View.GONE);

        // Runs asynchronously: the settings and the SKU list arrive later, so a link attempt made
        // before then stops at the settings null check.
        getI3dInfo();

        // A running service is stopped first so it starts fresh for this resume; startService
        // below also stops it when SERVICE_CONNECTED is set.
        if (SerialDeviceService.isRunning(ReaderActivity.this))
            stopService(new Intent(ReaderActivity.this, SerialDeviceService.class));
        startService(SerialDeviceService.class, serviceConnection);
        // After 2000 ms, shows the scan prompt only if the binding has completed and the service
        // reports a connected device; otherwise the status text stays as it was.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (service != null) {
                    if (SerialDeviceService.SERVICE_CONNECTED) {
                        tvNFC_Reader_Status.setText(R.string.please_scan);
                        tvNFC_Reader_Status.setTextColor(Color.GREEN);
                    }
                }
            }
        }, 2000);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume registers the receiver and binds the service again.
        unregisterReceiver(mUsbReceiver);
        unbindService(serviceConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Listens for the five actions that mUsbReceiver matches; an action added here must also be
     * added there to produce a toast.
     */
    private void setFilters() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorrirex.productsensor.USB_PERMISSION_GRANTED");
        filter.addAction("com.lorrirex.productsensor.NO_USB");
        filter.addAction("com.lorrirex.productsensor.USB_DISCONNECTED");
        filter.addAction("com.lorrirex.productsensor.USB_NOT_SUPPORTED");
        filter.addAction("com.lorrirex.productsensor.USB_PERMISSION_NOT_GRANTED");
        registerReceiver(mUsbReceiver, filter);
    }

    private UsbSerialInterface.UsbReadCallback callback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] bytes) {

            try {
                String data = new String(bytes, StandardCharsets.UTF_8);
                Log.i("NfcRead", data);


                buffer += data;
                // Consume complete lines from the buffer
                while (true) {
                    int index = buffer.indexOf('\n');
                    if (index == -1) return;

                    buffer.substring(0, index + 1).trim();
                    buffer = buffer.length() == index ? "" : buffer.substring(index + 1);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

            } catch (Exception e) {
                Log.e(TAG, "Error receiving USB data", e);
            }
        }

    };
    private StringBuffer sb = new StringBuffer();

    private void rec(String data) {
        if (data.startsWith("{"))
        {
            sb = new StringBuffer(data);

        } else if (data.contains("}")) {

            if (data.length() > 1) {
                String[] s = data.split(Pattern.quote("}"));
                sb.append(s[0]);
                sb.append("}");
                sb = new StringBuffer();


            }
        } else {
            sb.append(data);
        }
    }

    /**
     * Asks the local i3D service for records whose field matches the given value. With status "1"
     * and at least one record, it shows the raw contents array, takes the SKU from the first
     * record's entities object, stores it in entity and selects that SKU in the spinner. An empty
     * array shows the not-found text. Any other status leaves the views unchanged, and a missing
     * key throws a JSONException that is only printed.
     */
    private void displayEntityData(String entity_field_name, String entity_field_value) {

        AndroidNetworking.get("http://localhost:9090/i3d/get_entity_data")
                .addQueryParameter("field_name", entity_field_name)
                .addQueryParameter("field_value", entity_field_value)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").equals("1")) {
                                if (response.getJSONArray("contents").length() > 0) {
                                    tvProductInfoValue.setText(response.getString("contents"));
                                    JSONObject o = response.getJSONArray("contents").getJSONObject(0).getJSONObject("entities");
                                    entity.setSku(o.getString("sku"));
                                    tvProductSkuValue.setText(entity.getSku());

                                    updateSkuSpinnerSelected(entity.getSku());
                                } else {
                                    tvProductInfoValue.setText(R.string.no_content);
                                    tvProductSkuValue.setText(Html.fromHtml("<font color='red'>NOT FOUND IN I3D APP</font>"));
                                }


                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Lookup failures are only logged, so the product fields keep what the
                    // previous read showed.
                    @Override
                    public void onError(ANError error) {

                        Log.e(TAG, error.getErrorDetail());
                    }
                });
    }

    /**
     * Searches products_sku in order and selects the position of the first equal entry; for
     * ["A","B"] and "B", position 1 is selected. With no match, or before the list has loaded, the
     * spinner keeps its selection.
     */
    private void updateSkuSpinnerSelected(String sku) {
        int i = 0;
        for (String s : products_sku) {
            if (s.equals(sku)) {
                // Stops at the first match, so a SKU listed twice selects its earlier position.
                spLinkSku.setSelection(i);
                break;
            }
            i = i + 1;
        }
    }

    /**
     * Sends the SKU typed or filled into the text field with replace off, so an existing
     * assignment is reported rather than overwritten.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btnLinkSku:
                linkToSku(false, etLinkSku.getText().toString(), entity.getName(), entity.getValue());
                break;
        }
    }

    /**
     * Position i also indexes products_sku, because the adapter was built from products_name of
     * the same length; choosing a product copies its SKU into the editable field.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        etLinkSku.setText(products_sku[i]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }


    /**
     * Holds the activity through a weak reference, so the handler kept by the service does not
     * keep a finished activity reachable.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ReaderActivity> mActivity;

        public MyHandler(ReaderActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped.
            if (mActivity.get() == null)
                return;
            switch (msg.what) {
                case SerialDeviceService.MESSAGE_FROM_SERIAL_PORT:
                    // Serial data arrives as a String in obj; a null payload is ignored.
                    String data = (String) msg.obj;
                    if (data != null) {
                        mActivity.get().addReceivedData(data);
                    }
                    break;
                // Line-state changes are only reported, with a log entry and a long toast.
                case SerialDeviceService.CTS_CHANGE:
                    Log.d(TAG, "CTS_CHANGE");
                    Toast.makeText(mActivity.get(), "CTS_CHANGE", Toast.LENGTH_LONG).show();
                    break;
                case SerialDeviceService.DSR_CHANGE:
                    Log.d(TAG, "DSR_CHANGE");
                    Toast.makeText(mActivity.get(), "DSR_CHANGE", Toast.LENGTH_LONG).show();
                    break;
                default:
                    Log.e(TAG, "Unknown message");
            }
        }
    }


    /**
     * Fetches the API host and path from the local i3D service. Status "1" stores them and then
     * requests the product list, which needs them. A malformed reply or a network error shows a
     * dialog whose button opens the i3D app and finishes this activity; if that app has no launch
     * intent, the button just closes the dialog. Any other status changes nothing.
     */
    private void getI3dInfo() {
        AndroidNetworking.get("http://localhost:9090/i3d/api/get_i3d_info")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").equals("1")) {
                                JSONObject settings = response.getJSONObject("settings");

                                i3D_Settings i3D_settings = new i3D_Settings();
                                i3D_settings.host = settings.getString("HOST");
                                i3D_settings.api_path = settings.getString("API_PATH");
                                setI3dSetting(i3D_settings);
                                updateProductDropdown();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ReaderActivity.this);
                            builder.setMessage("Unable to get i3D settings.");
                            builder.setPositiveButton("Restart i3D App", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.lorrirex.fmt");
                                    if (launchIntent != null) {
                                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(launchIntent);
                                        // Closes this screen once the i3D app has been started.
                                        finish();
                                    }
                                }
                            });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReaderActivity.this);
                        builder.setMessage("i3D App is not running. Unable to get i3D settings.");
                        builder.setPositiveButton("Start i3D", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.lorrirex.fmt");
                                if (launchIntent != null) {
                                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(launchIntent);
                                    finish();
                                }
                            }
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        Log.e(TAG, anError.getErrorDetail());
                    }
                });
    }

    private void setI3dSetting(i3D_Settings i3D_settings) {
        this.settings = i3D_settings;
    }

    /**
     * Asks the product API to attach the identifier entity_name = entity_value to sku, with
     * replace sent as "1" or "0". The URL joins host, api_path and the script name with no
     * separator, so the settings must carry their own slashes. Status "1" shows a success dialog,
     * error code "3" offers an overwrite retry and error code "1" says the SKU is unknown. A reply
     * with neither status "1" nor an error_code throws a JSONException, which is printed, and no
     * dialog is shown.
     */
    public void linkToSku(boolean replace, final String sku, String entity_name, String entity_value) {
        // Without the i3D settings there is nowhere to send the link: ask for them again, which
        // tells the user when the i3D app does not answer.
        if (settings == null) {
            getI3dInfo();
            return;
        }
        AndroidNetworking.get(settings.host + settings.api_path + "product_update_entities.php")
                .addQueryParameter("sku", sku)
                .addQueryParameter("entity_field", entity_name)
                .addQueryParameter("entity_value", entity_value)
                .addQueryParameter("replace", replace ? "1" : "0")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        Log.i(TAG, response.toString());
                        try {

                            AlertDialog.Builder builder = new AlertDialog.Builder(ReaderActivity.this);
                            if (response.getString("status").equals("1")) {
                                // Reads entity when the reply arrives, so it shows whatever
                                // identifier is current at that moment.
                                builder.setMessage("Link success. SKU:" + sku + entity.getName() + ": " + entity.getValue());
                                // Unlike the settings dialogs, this button opens the i3D app
                                // without finishing this activity.
                                builder.setPositiveButton("Update i3D App", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {


                                            Intent intent = getPackageManager().getLaunchIntentForPackage("com.lorrirex.fmt");

                                            if (intent != null) {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.putExtra("mode", 1);
                                                startActivity(intent);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            } else if (response.getString("error_code").equals("3")) {
                                builder.setMessage(getString(R.string.already_assigned, entity.getName()));
                                builder.setNegativeButton("Overwrite", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The retry reads the text field again instead of reusing
                                        // sku, and sends replace as true so the existing
                                        // assignment is overwritten.
                                        linkToSku(true, etLinkSku.getText().toString(), entity.getName(), entity.getValue());
                                    }
                                });
                                builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            } else if (response.getString("error_code").equals("1")) {
                                builder.setMessage("SKU not exist in product. Please add product & import before tagging.");
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }

                    // Network failures show the error detail. The Retry button only closes the
                    // dialog, so the user must press the link button again.
                    @Override
                    public void onError(ANError anError) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReaderActivity.this);
                        builder.setMessage(anError.getErrorDetail());
                        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        Log.e(TAG, anError.getErrorDetail());
                    }
                });
    }

    /**
     * Called only after setI3dSetting, because it reads settings without a null check. It builds
     * one label per product and installs a new adapter, then attaches the item listener.
     */
    private void updateProductDropdown() {
        AndroidNetworking.get(settings.host + settings.api_path + "product_list.php")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, response.toString());
                        try {
                            if (response.getString("status").equals("1")) {

                                JSONArray a = response.getJSONArray("products");
                                // Both arrays are replaced with the same length, so positions stay
                                // aligned. They are replaced only once every product is read, so
                                // an incomplete product leaves the old list whole.
                                String[] names = new String[a.length()];
                                String[] skus = new String[a.length()];
                                for (int i = 0; i < a.length(); i++) {
                                    JSONObject product = a.getJSONObject(i);

                                    // For {"fullname":"Red Cup","sku":"RC1"} the label is "Red Cup
                                    // / RC1".
                                    names[i] = product.getString("fullname") + " / " + product.getString("sku");
                                    skus[i] = product.getString("sku");
                                }
                                products_name = names;
                                products_sku = skus;

                                ArrayAdapter<String> adapter = new ArrayAdapter<>(ReaderActivity.this, android.R.layout.simple_dropdown_item_1line, products_name);
                                spLinkSku.setAdapter(adapter);
                                spLinkSku.setOnItemSelectedListener(ReaderActivity.this);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e(TAG, error.getErrorDetail());
                    }
                });
    }

    /**
     * Chooses the case by prefix: "scan:" carries a serial number, and "nfc:" carries a JSON
     * object whose keys starting with "reader" hold tag arrays. Either case stores the field name
     * and value in entity, shows them, starts the product lookup and shows the link panel. Any
     * other string is only logged.
     */
    private void addReceivedData(String data) {
        Log.d(TAG + "/Received", data);
        if (data.startsWith("scan:")) {
            entity.setName("serial_number");
            // replace removes every "scan:", not only the prefix; "scan:SN42" gives "SN42".
            entity.setValue(data.replace("scan:", ""));
            tvReaderValue.setText("Serial Number: " + entity.getValue());
            displayEntityData("serial_number", entity.getValue());
            tvLinkToSkuTitle.setText(getString(R.string.title_link_nfc_sku, entity.getValue()));
            ll_link_to_sku.setVisibility(View.VISIBLE);
        } else if (data.startsWith("nfc:")) {
            // As with scans, every "nfc:" is removed, leaving the JSON text to parse.
            String jsonResult = data.replace("nfc:", "");

            String nfc_key = "";
            String nfc_value = "";
            try {
                JSONObject contents = new JSONObject(jsonResult);
                Iterator<String> keys = contents.keys();
                while (keys.hasNext()) {
                    // Each reader key is handled in turn. With several readers, the entity and the
                    // display end up with the last key the iterator returns, and a lookup is sent
                    // for each key.
                    String k = keys.next();

                    if (k.startsWith("reader")) {
                        nfc_key = k;
                        // The last entry of the reader array is the latest tag read
                        JSONArray ta = contents.getJSONArray(k);
                        // For example, {"reader1":["A","B"]} yields "B" and shows "reader1 : B".
                        // An empty array makes the index -1, which throws a JSONException; that
                        // exception is caught below, and the entity is left unchanged.
                        nfc_value = ta.getString(ta.length() - 1);
                        entity.setName("nfc_tag_id");
                        entity.setValue(nfc_value);
                        tvReaderValue.setText(nfc_key + " : " + entity.getValue());
                        displayEntityData(entity.getName(), entity.getValue());
                        tvLinkToSkuTitle.setText(getString(R.string.title_link_nfc_sku, entity.getValue()));
                        ll_link_to_sku.setVisibility(View.VISIBLE);

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Overloads Context.startService with a class and a connection. The service is both started
     * and bound: starting lets it outlive the unbind in onPause unless something stops it, and
     * binding delivers the binder to onServiceConnected.
     */
    private void startService(final Class<?> service, ServiceConnection serviceConnection) {
        // A service that reports a connected device is stopped before it is started again.
        if (SerialDeviceService.SERVICE_CONNECTED) stopService(new Intent(this, service));
        Intent startService = new Intent(this, service);
        startService(startService);
        Intent bindingIntent = new Intent(this, service);
        bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * host and api_path are joined directly with script names such as product_list.php.
     */
    private static class i3D_Settings {
        private String host;
        private String api_path;
    }

    /**
     * name is the lookup field, "serial_number" or "nfc_tag_id"; value is the identifier read; sku
     * comes from the lookup. A new instance has all three null.
     */
    private class Entity {


        private String sku;
        private String name;
        private String value;

        public String getSku() {
            return sku;
        }

        public void setSku(String sku) {
            this.sku = sku;
        }


        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }


        private String getName() {
            return name;
        }
    }


}
