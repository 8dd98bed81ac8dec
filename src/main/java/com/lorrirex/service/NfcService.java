/*
 * Runs as a sticky background service that reads NFC reader output, either from a native serial
 * port or from USB serial adapters as chosen once in onCreate from stored settings, and turns it
 * into broadcasts. The serial-port path runs a polling thread that resends command bytes until
 * each is acknowledged, strips the acknowledgements and joins text into brace-terminated frames
 * for parseDataActive or parseDataPassive. The USB path opens each permitted device and splits its
 * input into lines that onSerialDataReceived handles on the main thread. Both paths append to the
 * shared buffer field, and every parsed result leaves as a broadcast to one action.
 */
package com.lorrirex.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import android_serialport_api.SerialPort;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.lorrirex.productsensor.UserPreference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NfcService extends Service  {
	private static final String LOG_TAG = "NfcService";
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	/**
	 * Must be initialised with a context, as onCreate does first, before any setting is read or
	 * written through it.
	 */
	public UserPreference UserPreference = new UserPreference();
	// IO
	private InputStream inputStream = null;
	/**
	 * Both streams come from openDevice; the receive loop treats either one being null as a closed
	 * port and reopens it.
	 */
	private OutputStream outputStream = null;
	private SerialPort serialPort;
	String session_connection;
	String session_baudrate;
	String session_board_type;
	String session_port;
	String session_productmode;
	Context context;

	/**
	 * Loop condition of the serial receive thread; onDestroy sets it to false.
	 */
	private volatile boolean running = true;
	/**
	 * Command bytes still waiting for acknowledgement; the receive loop writes every entry on each
	 * pass and removes one when its acknowledgement byte arrives.
	 */
	private ArrayList<Integer> cmdList = new ArrayList<>();
	/**
	 * The receive loop reads only its length, 11, which yields the command values 1, 3, 5 and so
	 * on up to 21.
	 */
	private int[] readerIndex = {0x0a, 0x08, 0x09, 0x05, 0x06, 0x07, 0x01, 0x02, 0x03, 0x04, 0x0b};
	/**
	 * Whether the matching readerN key was present in the last Active frame; starting true makes a
	 * reader that is absent from the very first frame count as removed.
	 */
	private boolean hasDataNFC1 = true;
	private boolean hasDataNFC2 = true;
	private boolean hasDataNFC3 = true;
	private boolean hasDataNFC4 = true;
	private boolean hasDataNFC5 = true;
	private boolean hasDataNFC6 = true;
	private boolean hasDataNFC7 = true;
	private boolean hasDataNFC8 = true;
	private boolean hasDataNFC9 = true;
	private boolean hasDataNFC10 = true;
	private boolean hasDataNFC11 = true;

	/**
	 * Set when a reader's key has just disappeared in Active mode; ActiveProduct broadcasts once
	 * for each set flag and clears it.
	 */
	private boolean upNFC1 = false;
	private boolean upNFC2 = false;
	private boolean upNFC3 = false;
	private boolean upNFC4 = false;
	private boolean upNFC5 = false;
	private boolean upNFC6 = false;
	private boolean upNFC7 = false;
	private boolean upNFC8 = false;
	private boolean upNFC9 = false;
	private boolean upNFC10 = false;
	private boolean upNFC11 = false;

	// Usb
	private UsbManager usbManager;
	/**
	 * Hold the device opened last by startSerialConnection, which is what stopUsbConnection
	 * closes.
	 */
	private UsbDeviceConnection connection;
	private UsbSerialDevice serialDevice;
	/**
	 * Filled by GetUSBDevices, keyed by each device's name from string descriptor 2.
	 */
	private static HashMap<String, UsbDevice> mdevices;
	private static PendingIntent mPermissionIntent;

	// Utils
	private String buffer = "";
	private Toast toast;

	// --------------------------------------------------------------------------------
	// Service lifecycle

	@Override
	public void onCreate() {
		super.onCreate();
		// Installs a StrictMode policy that permits every operation on the thread running
		// onCreate.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		context = this;
		// Must run before the reads below, which all go through this preference object.
		UserPreference.init(context);

		inputStream = null;
		outputStream = null;

		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

		Log.d(LOG_TAG,"session_productmode = "+UserPreference.getStringShared("session_productmode"));

		// Gets no default in ResetSetting; configure only checks whether it equals "11".
		session_board_type = UserPreference.getStringShared("session_board_type");
		// Reads the other four settings; a first start, before any settings screen has stored
		// them, takes the defaults.
		ResetSetting();

		// Every value other than "Serial Port" takes the USB path.
		if (session_connection.equals("USB")) {
			GetUSBDevices(context);
			startUsbConnection();
		} else if (session_connection.equals("Serial Port")) {
			startRecvThreadSerialPort();
		} else {
			GetUSBDevices(context);
			startUsbConnection();
		}
	}

	/**
	 * Writes a default for each setting whose stored value is empty, then reads all four back, so
	 * each field matches storage; for example an empty port becomes dev/ttyS3, which openDevice
	 * turns into the path /dev/ttyS3.
	 */
	public void ResetSetting() {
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

		session_connection = UserPreference.getStringShared("session_connection");
		session_baudrate = UserPreference.getStringShared("session_baudrate");
		session_port = UserPreference.getStringShared("session_port");
		session_productmode = UserPreference.getStringShared("session_productmode");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can't bind; the service is only started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it, which runs
		// onCreate again and reopens the chosen connection.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receive thread closes the serial port when it sees running cleared.
		running = false;
		stopUsbConnection();
	}

	// --------------------------------------------------------------------------------
	// Usb Section

	private void startRecvThreadSerialPort() {
		// Polls on its own thread about every 10 ms: open the port if needed, read and sort
		// incoming bytes, then resend every unacknowledged command.
		new Thread() {
			@Override
			public void run() {
				while(running) {
					try {
						// Runs again on every pass while either stream is null, so a failed open
						// retries every 10 ms; each of the 11 commands is queued once.
						if (inputStream == null || outputStream == null) {
							openDevice();
							for (int i = 0; i < readerIndex.length; ++i) {
								if (!cmdList.contains(2 * i + 1))
									cmdList.add(2 * i + 1);
							}
						}

						if (inputStream != null) {
							int available = inputStream.available();
							if (available > 0) {
								// Reads at most the bytes already reported available, so the read
								// doesn't wait for more.
								byte[] rawBuf = new byte[available];
								int byteSize = inputStream.read(rawBuf);

								byte[] dataBuf = new byte[byteSize];
								int i, index = 0;
								if (byteSize > 0) {
									for (i = 0; i < byteSize; ++i) {
										int ch = 0xff & rawBuf[i];
										// Bytes 129 to 172 are acknowledgements, never text: the
										// command acknowledged is the byte minus 128, so 0x83
										// (131) removes command 3. Bytes in this range that match
										// no queued command are dropped as well.
										if (ch >= 129 && ch <= 172) {
											for (int j = cmdList.size() - 1; j >= 0; --j) {
												// acknowledgement byte: drop the matching pending command
												if (cmdList.get(j) == ch - 128) {
													cmdList.remove(j);
												}
											}
										} else {
											dataBuf[index++] = rawBuf[i];
										}
									}

									if (index > 0) {
										// ISO-8859-1 maps each byte to exactly one character, so
										// no byte is lost or merged while pieces of a frame are
										// joined.
										String storeData = buffer + bytesToAscii(dataBuf, 0, index);
										storeData = storeData.replaceAll("\\s", "");
										// A frame split across reads waits in buffer until its
										// closing brace arrives, or it is too long to be parsed.
										buffer = storeData.endsWith("}") || storeData.length() >= 110 ? "" : storeData;

										// A frame is parsed only once completed (buffer just
										// cleared) and 31 to 109 characters long; e.g. 20
										// characters with no closing brace wait, and a following
										// 40 ending in a brace give 60 and are parsed.
										if(buffer.isEmpty() && storeData.length() > 30 && storeData.length() < 110) {
											// Read from storage on every frame, so a mode change
											// applies to this path without restarting the service;
											// this local hides the field that the USB path uses.
											String session_productmode = UserPreference.getStringShared("session_productmode");
											if(session_productmode.length() > 0) {
												if(session_productmode.equals("Active")) {
													Log.d(LOG_TAG, "Active Data => "+storeData);
													parseDataActive(storeData);
												} else if(session_productmode.equals("Passive")){
													Log.d(LOG_TAG, "Passive Data => "+storeData);
													parseDataPassive(storeData);
												}
											}
										}
									} else {
										running = true;
									}
								}
							}
						}
						// Every queued command is resent on each pass until acknowledged; once all
						// 11 are acknowledged nothing more is written, until a reopen queues them
						// again.
						if (outputStream != null) {
							int i, value;
							for (i = 0; i < cmdList.size(); ++i) {
								value = cmdList.get(i);
								outputStream.write(value);
								outputStream.flush();
							}
						}
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (IOException e) {
						e.printStackTrace();
						// An I/O failure closes the port; the next pass sees null streams, reopens
						// it and requeues the commands.
						closeDevice();
					}
				}
				// Reached once onDestroy clears running.
				closeDevice();
			}
		}.start();
	}

	private void openDevice() {
		try {
			// Flags are 0; a SecurityException or IOException is only printed and leaves the
			// streams null, so the loop retries on its next pass.
			serialPort = new SerialPort(new File("/"+session_port), Integer.parseInt(session_baudrate), 0);
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the port and clears both streams, so the receive loop's null check reopens it.
	 */
	private void closeDevice() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {

			}
			inputStream = null;
		}
		if (serialPort != null) {
			serialPort.close();
			serialPort = null;
		}
		outputStream = null;
	}

	/**
	 * Returns null for a null or empty array, a negative offset, a non-positive length or a range
	 * past the end; otherwise copies the range and decodes it as ISO-8859-1, one character per
	 * byte.
	 */
	public static String bytesToAscii(byte[] bytes, int offset, int dataLen) {
		if ((bytes == null) || (bytes.length == 0) || (offset < 0) || (dataLen <= 0)) {
			return null;
		}
		if ((offset >= bytes.length) || (bytes.length-offset-dataLen < 0)) {
			return null;
		}
		byte[] newBytes = new byte[dataLen];
		System.arraycopy(bytes, offset, newBytes, 0, dataLen);
		String ascii = null;
		try {
			ascii = new String(newBytes, "ISO8859-1");
		} catch (UnsupportedEncodingException e) {
		}
		return ascii;
	}

	public void onRestart() {
		// Waits 5 s, ignoring the ticks, then clears both streams and starts a fresh receive
		// thread, which opens the port on its first pass because the streams are null. The new
		// thread loops only while running is still true.
		new CountDownTimer(5000, 1000) { // 5 detik delay activate
			public void onTick(long millisUntilFinished) {
			}
			public void onFinish() {
				inputStream = null;
				outputStream = null;
				startRecvThreadSerialPort();
			}
		}.start();
	}

	/**
	 * Builds a list of device names read from string descriptor 2, requesting permission for each
	 * attached device on the way, and refills mdevices so each name maps to its device.
	 */
	public ArrayList<String> GetUSBDevices(Context context) {

		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbDeviceConnection connection = null;
		mdevices = new HashMap<String, UsbDevice>();
		ArrayList<String> usbDeviceList = new ArrayList<String>();

		/* Request permission to use the device */
		mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		context.registerReceiver(mUsbReceiver, filter);

		for (UsbDevice device : usbManager.getDeviceList().values()) {
			// Request permission to use the device
			usbManager.requestPermission(device, mPermissionIntent);
			connection = usbManager.openDevice(device);
			// A device that can't be opened yet, as before its permission is granted, is not listed.
			if (connection == null)
				continue;
			// Send Get String Descriptor request (index 2)
			byte[] buf = new byte[255];
			// A standard GET_DESCRIPTOR request for string descriptor 2 in US English. The
			// reported byte count ends the range; a device that reports no name is not listed.
			int length = connection.controlTransfer(0x80, 6, (3 << 8) | 2, 0x0409, buf, 0xff, 60);
			// The connection is needed only for the descriptor read, so it is closed before the
			// result is checked.
			connection.close();
			if (length < 2)
				continue;
			// Bytes 0 and 1 are the descriptor's length and type; e.g. a reported length of 12
			// leaves 10 bytes, five UTF-16 characters.
			byte[] deviceDescriptor = Arrays.copyOfRange(buf, 2, length);
			// The device name will be contained from the third byte to the end, in UTF-16LE as every
			// USB string descriptor is
			String deviceName = new String(deviceDescriptor, StandardCharsets.UTF_16LE);
			usbDeviceList.add(deviceName);
			mdevices.put(deviceName, device);
		}

		context.unregisterReceiver(mUsbReceiver);
		return usbDeviceList;
	}

	/**
	 * Only logs the outcome of a permission request; it grants or opens nothing.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							Log.i("usb", "permission granted for device " + device);
						}
					} else {
						Log.i("usb", "permission denied for device " + device);
					}
				}
			}
		}
	};

	private void startUsbConnection() {
		// Runs once from onCreate, so a device that lacks permission at that moment stays
		// unopened.
		Map<String, UsbDevice> usbDevices = usbManager.getDeviceList();
		if (!usbDevices.isEmpty()) {
			for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
				UsbDevice device = entry.getValue();

				Log.d(LOG_TAG,"vendor id = "+ device.getVendorId());
				Log.d(LOG_TAG,"product id = "+ device.getProductId());

				if (usbManager.hasPermission(device)) {
					// code for connecting device...
					startSerialConnection(device);
				} else {
					Log.e(LOG_TAG,"Permission denied");
				}
			}
		}
	}

	private void startSerialConnection(UsbDevice device) {
		Log.i(LOG_TAG, "Ready to open USB device connection");
		connection = usbManager.openDevice(device);
		serialDevice = UsbSerialDevice.createUsbSerialDevice(device, connection);
		// A null result, when the library has no serial driver for the device, is passed over
		// without a log.
		if (serialDevice != null) {
			if (serialDevice.open()) {
				configure(serialDevice, session_baudrate, session_board_type);

				// The read callback is registered only after configure, so incoming bytes are
				// handled at the stored baud rate and framing.
				serialDevice.read(callback);
				Log.i(LOG_TAG, "Serial connection opened");
			} else {
				Log.w(LOG_TAG, "Cannot open serial connection");
			}
		}
	}

	/**
	 * Sets the stored baud rate, 8N1 and no flow control on an opened device; SerialDeviceService
	 * opens its devices the same way.
	 */
	static void configure(UsbSerialDevice serialDevice, String session_baudrate, String session_board_type) {
		serialDevice.setBaudRate(Integer.parseInt(session_baudrate));
		serialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
		serialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
		serialDevice.setParity(UsbSerialInterface.PARITY_NONE);
		serialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);

		// Board type "11" gets an extra synchronous exchange: bytes 1 to 11 are written, then up
		// to 11 bytes are read back and discarded, each step waiting up to 3000 ms.
		if(session_board_type.equals("11")) {
			byte writeBuffer[] = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B};
			serialDevice.syncWrite(writeBuffer, 3000);
			byte readBuffer[] = new byte[11];
			serialDevice.syncRead(readBuffer, 3000);
		}
	}

	/**
	 * Called by the library with each received chunk: decodes it as UTF-8, appends it to buffer
	 * and posts every complete line to the main thread.
	 */
	private UsbSerialInterface.UsbReadCallback callback = new UsbSerialInterface.UsbReadCallback() {
		@Override
		public void onReceivedData(byte[] receivedBytes) {
			try {
				String data = new String(receivedBytes, "UTF-8");
				buffer += data;

				int index;
				// Splits off each complete line; e.g. buffer "ab\ncd" posts "ab" and keeps "cd"
				// for the next chunk, so text after the last newline waits.
				while ((index = buffer.indexOf('\n')) != -1) {
					final String dataStr = buffer.substring(0, index + 1).trim();
					buffer = buffer.length() == index ? "" : buffer.substring(index + 1);

					// Posting keeps the lines in arrival order and hands them all to the main
					// thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							onSerialDataReceived(dataStr);
						}
					});
				}
			} catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "Error receiving USB data", e);
			}
		}
	};

	private void stopUsbConnection() {
		try {
			if (serialDevice != null) {
				serialDevice.close();
			}
			if (connection != null) {
				connection.close();
			}
		} finally {
			// The finally block clears both fields even if a close throws, so a later start opens
			// fresh ones.
			serialDevice = null;
			connection = null;
		}
	}

	private void onSerialDataReceived(String data) {
		// Only lines of 11–109 characters are read. Passive mode uses the text between the first
		// and second colons (none without a colon); Active mode parses all after the first colon.
		if(data.length() > 10 && data.length() < 110) {
			// Whitespace is removed before splitting; e.g. reader1:["ABC123"] gives lastValue
			// ["ABC123"], which Passive mode strips of quotes and then of brackets to ABC123
			// before the toast and broadcast.
			String[] seperatevalue = data.trim().replaceAll("\\s","").split(":");
			String startValue = seperatevalue[0];
			String lastValue = seperatevalue.length > 1 ? seperatevalue[1] : "";

			if(session_productmode.length() > 0) {
				if(session_productmode.equals("Active")) {
					Log.d(LOG_TAG, "Active Data => "+lastValue);
					// With no colon indexOf gives -1, so the whole line is parsed.
					parseDataActive(data.substring(data.indexOf(':') + 1));
				} else if(session_productmode.equals("Passive")){
					// Values of five characters or fewer are ignored.
					if(lastValue.length() > 5) {
						lastValue = lastValue.replaceAll("\"", "");
						lastValue = lastValue.replaceAll("[\\p{Ps}\\p{Pe}]", ""); // remove opening/closing brackets

						Log.d(LOG_TAG, "Passive Data => "+lastValue);
						toast(lastValue);
						sendBroadcastNFC_TAG(lastValue);
					}
				}
			}
		} else {
			Log.d(LOG_TAG, "onSerialDataReceived Null!");
		}
	}

	/**
	 * Posted to the main thread; the previous toast is cancelled first so only the newest tag is
	 * shown.
	 */
	private void toast(final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (toast != null) {
					toast.cancel();
					toast = null;
				}
				toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	// --------------------------------------------------------------------------------
	// Parser

	public void parseDataActive( String json ) {
		json = json.replaceAll("\\s","");
		Log.d(LOG_TAG, "active data =>"+json);
		// Text lacking either brace is only logged, never parsed.
		boolean validJson = json.contains("{") && json.contains("}");
		if(validJson) {
			try {
				// Wrapping in brackets lets a single object, or several separated by commas, parse
				// as an array; only element 0 is used below, and any parse error is only logged.
				JSONArray jarray = new JSONArray("["+json+"]");
				if (jarray.length() > 0) {
					for (int i = 0; i < jarray.length(); i++) {
						if(i == 0) {

							Log.d(LOG_TAG, "|------------------|");

							JSONObject object1 = jarray.getJSONObject(i);

							// Each of reader1 to reader4 raises its up flag once, on the frame
							// where its key first goes missing; later frames without it send
							// nothing until the key returns and resets hasData. E.g. frames with
							// reader1, then without, then without again send NFC-01 once.
							if (!object1.has("reader1")) {
								if(hasDataNFC1) {
									Log.d(LOG_TAG, "reader1 => NO");
									hasDataNFC1 = false;
									upNFC1 = true;
								}
							} else{
								upNFC1 = false;
								hasDataNFC1 = true;
								Log.d(LOG_TAG, "reader1 => YES");
							}

							if (!object1.has("reader2")) {
								if(hasDataNFC2) {
									Log.d(LOG_TAG, "reader2 => NO");
									hasDataNFC2 = false;
									upNFC2 = true;
								}
							} else{
								upNFC2 = false;
								hasDataNFC2 = true;
								Log.d(LOG_TAG, "reader2 => YES");
							}

							if (!object1.has("reader3")) {
								if(hasDataNFC3) {
									Log.d(LOG_TAG, "reader3 => NO");
									hasDataNFC3 = false;
									upNFC3 = true;
								}
							} else{
								upNFC3 = false;
								hasDataNFC3 = true;
								Log.d(LOG_TAG, "reader3 => YES");
							}

							if (!object1.has("reader4")) {
								if(hasDataNFC4) {
									Log.d(LOG_TAG, "reader4 => NO");
									hasDataNFC4 = false;
									upNFC4 = true;
								}
							} else{
								upNFC4 = false;
								hasDataNFC4 = true;
								Log.d(LOG_TAG, "reader4 => YES");
							}

							// Runs after all four readers are checked, so one frame can trigger up
							// to four broadcasts.
							ActiveProduct();
						}
					}
				}
			}  catch (Exception e) {
				Log.e(LOG_TAG, "Exception => "+e.getMessage());
				running = true;
			}
		}  else {
			Log.d(LOG_TAG, "JSON Format Error!");
		}
	}

	/**
	 * Each flag is cleared before its broadcast, so every removal is announced once, in reader
	 * order 1 to 4.
	 */
	public void ActiveProduct () {
		if(upNFC1) {
			upNFC1 = false;
			Log.d(LOG_TAG, "IntentActivity => upNFC1");
			sendBroadcastActive("01");
		}
		if(upNFC2) {
			upNFC2 = false;
			Log.d(LOG_TAG, "IntentActivity => upNFC2");
			sendBroadcastActive("02");
		}
		if(upNFC3) {
			upNFC3 = false;
			Log.d(LOG_TAG, "IntentActivity => upNFC3");
			sendBroadcastActive("03");
		}
		if(upNFC4) {
			upNFC4 = false;
			Log.d(LOG_TAG, "IntentActivity => upNFC4");
			sendBroadcastActive("04");
		}
	}

	public void sendBroadcastActive(String tagID) {
		// Sends DATA as NFC- plus the two-digit reader number, e.g. NFC-03, with ACTION COMMAND,
		// through the application context to any receiver of this action.
		String data = "NFC-"+tagID;
		final Intent intent = new Intent("com.lorrirex.fmt.plugin.deepintegration.DeepIntegrationSetData");
		intent.setAction("com.lorrirex.fmt.plugin.deepintegration.DeepIntegrationSetData");

		intent.putExtra("ACTION", "COMMAND");
		intent.putExtra("DATA", data);
		this.getApplicationContext().sendBroadcast(intent);
	}

	// -----------------------------------------------------------------------

	public void parseDataPassive( String json ) {
		json = json.replaceAll("\\s","");
		boolean validJson = json.contains("{") && json.contains("}");
		if(validJson) {
			try {
				// Same array wrapping as parseDataActive, and only the first object is read; an
				// exception stops the remaining readers of that frame and is only logged.
				JSONArray jarray = new JSONArray("["+json+"]");
				if (jarray.length() > 0) {
					for (int i = 0; i < jarray.length(); i++) {
						if(i == 0) {
							Log.d(LOG_TAG, "|------------------|");
							JSONObject object1 = jarray.getJSONObject(i);

							if (object1.has("reader1")) {
								// getString gives an array value as its JSON text; brackets are
								// removed and quotes become spaces that are then stripped, e.g.
								// ["A","B"] becomes A,B.
								String tagid1 = jarray.getJSONObject(i).getString("reader1")
										.replaceAll("\\[","").replaceAll("\\]","")
										.replace('"', ' ')
										.replaceAll("\\s","");

								Log.d(LOG_TAG, "SKU1 => "+tagid1);
								sendBroadcastNFC_TAG(tagid1);
							}
							if (object1.has("reader2")) {
								String tagid2 = jarray.getJSONObject(i).getString("reader2")
										.replaceAll("\\[","").replaceAll("\\]","")
										.replace('"', ' ')
										.replaceAll("\\s","");

								Log.d(LOG_TAG, "SKU2 => "+tagid2);
								sendBroadcastNFC_TAG(tagid2);
							}
							if (object1.has("reader3")) {
								String tagid3 = jarray.getJSONObject(i).getString("reader3")
										.replaceAll("\\[","").replaceAll("\\]","")
										.replace('"', ' ')
										.replaceAll("\\s","");

								Log.d(LOG_TAG, "SKU3 => "+tagid3);
								sendBroadcastNFC_TAG(tagid3);
							}
							if (object1.has("reader4")) {
								String tagid4 = jarray.getJSONObject(i).getString("reader4")
										.replaceAll("\\[","").replaceAll("\\]","")
										.replace('"', ' ')
										.replaceAll("\\s","");

								Log.d(LOG_TAG, "SKU4 => "+tagid4);
								sendBroadcastNFC_TAG(tagid4);
							}
							if (object1.has("reader5")) {
								String tagid5 = jarray.getJSONObject(i).getString("reader5")
										.replaceAll("\\[","").replaceAll("\\]","")
										.replace('"', ' ')
										.replaceAll("\\s","");

								Log.d(LOG_TAG, "SKU5 => "+tagid5);
								sendBroadcastNFC_TAG(tagid5);
							}
							if (object1.has("reader6")) {
								String tagid6 = jarray.getJSONObject(i).getString("reader6")
										.replaceAll("\\[","").replaceAll("\\]","")
										.replace('"', ' ')
										.replaceAll("\\s","");

								Log.d(LOG_TAG, "SKU6 => "+tagid6);
								sendBroadcastNFC_TAG(tagid6);
							}
							if (object1.has("reader7")) {
								String tagid7 = jarray.getJSONObject(i).getString("reader7")
										.replaceAll("\\[","").replaceAll("\\]","")
										.replace('"', ' ')
										.replaceAll("\\s","");

								Log.d(LOG_TAG, "SKU7 => "+tagid7);
								sendBroadcastNFC_TAG(tagid7);
							}
							if (object1.has("reader8")) {
								String tagid8 = jarray.getJSONObject(i).getString("reader8")
										.replaceAll("\\[","").replaceAll("\\]","")
										.replace('"', ' ')
										.replaceAll("\\s","");

								Log.d(LOG_TAG, "SKU8 => "+tagid8);
								sendBroadcastNFC_TAG(tagid8);
							}
							if (object1.has("reader9")) {
								String tagid9 = jarray.getJSONObject(i).getString("reader9")
										.replaceAll("\\[","").replaceAll("\\]","")
										.replace('"', ' ')
										.replaceAll("\\s","");

								Log.d(LOG_TAG, "SKU9 => "+tagid9);
								sendBroadcastNFC_TAG(tagid9);
							}
							if (object1.has("reader10")) {
								String tagid10 = jarray.getJSONObject(i).getString("reader10")
										.replaceAll("\\[","").replaceAll("\\]","")
										.replace('"', ' ')
										.replaceAll("\\s","");

								Log.d(LOG_TAG, "SKU10 => "+tagid10);
								sendBroadcastNFC_TAG(tagid10);
							}
							if (object1.has("reader11")) {
								String tagid11 = jarray.getJSONObject(i).getString("reader11")
										.replaceAll("\\[","").replaceAll("\\]","")
										.replace('"', ' ')
										.replaceAll("\\s","");

								Log.d(LOG_TAG, "SKU11 => "+tagid11);
								sendBroadcastNFC_TAG(tagid11);
							}
						}
					}
				}
			}  catch (Exception e) {
				Log.e(LOG_TAG, "Exception => "+e.getMessage());
			}
		}
	}

	public void sendBroadcastNFC_TAG(String tagID) {
		// The trimmed tag id is spliced into the JSON text as it is, e.g. AB12 gives
		// {"nfc_tag_id":"AB12"}.
		String entity = "{\"nfc_tag_id\":\""+tagID.trim()+"\"}";

		final Intent intent = new Intent("com.lorrirex.fmt.plugin.deepintegration.DeepIntegrationSetData");
		intent.setAction("com.lorrirex.fmt.plugin.deepintegration.DeepIntegrationSetData");

		intent.putExtra("ACTION", "COMMAND");
		// DATA is the fixed value PASSIVE_SHOWCASE_01 for every tag; the id travels only in
		// ENTITY.
		intent.putExtra("DATA", "PASSIVE_SHOWCASE_01");
		intent.putExtra("ENTITY", entity.trim());

		this.getApplicationContext().sendBroadcast(intent);
	}

	// --------------------------------------------------------------------------------
	@SuppressLint("NewApi")
	private void PostNotification(String RingTone, String title, String bodyText, String ticker) {

	}
}
