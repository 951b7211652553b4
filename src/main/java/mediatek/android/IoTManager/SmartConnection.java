/*
 * Pushes the phone's Wi-Fi SSID and password to nearby devices through the native smart-connection
 * library, then finds devices that answer a UDP broadcast probe and stores them. Pressing start
 * runs startConnect, which begins the native broadcast and hands control to mHandler. The progress
 * bar value is the step counter: steps 0 to 50 are the connect phase and 50 to 100 the search
 * phase. During the search, short-lived threads send probes from findDeviceSsid while one listener
 * thread from searchModule collects replies into devices. At step 100 the found devices go to the
 * database and the screen closes, or a retry dialog appears when none answered.
 */
package mediatek.android.IoTManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltavik.lightcontroller.R;
import com.mediatek.demo.smartconnection.JniLoader;
import com.galritia.lightcontroller.GalritiaBaseActivity;
import com.galritia.lightcontroller.database.GalritiaDatabaseOpenHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

public class SmartConnection extends GalritiaBaseActivity implements View.OnClickListener {
	
	private static final String TAG = "SmartConnection";
	
	
	private ImageView mHeadBackImg;
	private TextView mHeadText;
	
	/**
	 * Connected network's SSID with Android's surrounding quotes removed; it is also prefilled
	 * into the SSID field.
	 */
	private String mConnectedSsid;
	private WifiManager mWifiManager;	
	private EditText mEditSSID, mEditPassword;
	private ImageView mShowPassword;
	private Button mSTAStartBtn, mSTAStopBtn;
	private byte AuthModeOpen = 0;
	private byte AuthModeShared = 1;
	private byte AuthModeAutoSwitch = 2;
	private byte AuthModeWPA = 3;
	private byte AuthModeWPAPSK = 4;
	private byte AuthModeWPANone = 5;
	private byte AuthModeWPA2 = 6;
	private byte AuthModeWPA2PSK = 7;
	private byte AuthModeWPA1WPA2 = 8;
	private byte AuthModeWPA1PSKWPA2PSK = 9;
	private byte mAuthMode;
	
	
	private JniLoader mLoader;
	private Thread mSearchModule;
	private ProgressBar mConnectingProgressBar;
	private View mConnectingLayout, mSearchLayout;

	
	/**
	 * Message codes for mHandler, one per phase; each phase reposts its own code with a delay to
	 * advance one progress step.
	 */
	private static final int CONNECTING_DEVICE_WHAT = 0x2a6c;
	private static final int SEARCH_DEVICE_SSID_WHAT = 0x2a6d;
	/**
	 * Delay in milliseconds between connect-phase steps, so the 50 steps take about 22 seconds.
	 */
	private static final int ONCE_TIME = 450;
	
	
	private SharedPreferences sp;
	private SharedPreferences.Editor edit;
	private GalritiaDatabaseOpenHelper mHelper;
	
	
	
	/**
	 * Size of buffer, the first outgoing packet buffer; replies are read into a separate 512-byte
	 * array.
	 */
	private static final int MAX_DATA_PACKET_LENGTH = 40;  
	private DatagramPacket dataPacket;  
	private String udpresult;
	private DatagramPacket pack = null;  
	private byte[] dataReceive;
	private ResultAdapter mResultAdapter;
	private MulticastSocket ms;  
	private byte[] buffer = new byte[MAX_DATA_PACKET_LENGTH];  
	/**
	 * Set true when the search phase ends, which stops the listener loop in searchModule; reset to
	 * false before each new connect attempt.
	 */
	private boolean isSearchTimeout = false;
	/**
	 * Devices found in this search, deduplicated through mSsidList; the listener thread adds to
	 * both under the devices lock.
	 */
	private ArrayList<DeviceBean> devices = new ArrayList<DeviceBean>();
	private ArrayList<String> mSsidList = new ArrayList<String>();
	private ArrayList<String> mIps = new ArrayList<String>();
	/**
	 * Runs on the main thread and drives both phases by reposting itself, with the progress bar
	 * value as its only counter, so each stop or cancel path removes both message codes.
	 */
	private Handler mHandler = new Handler() {
	
		public void handleMessage(Message msg) {
			
			
			switch (msg.what) {
			case SEARCH_DEVICE_SSID_WHAT:
				
				if (mConnectingProgressBar.getProgress() < 100) {
					
					// Every 10 steps, broadcast a discovery probe
					if (mConnectingProgressBar.getProgress() > 0 && mConnectingProgressBar.getProgress() < 100) {
						if (mConnectingProgressBar.getProgress() % 10 == 0) {
							// findDeviceSsid does socket I/O, which Android rejects on the main
							// thread, so each probe gets its own thread.
							new Thread() {
								public void run() {	
									try {
										findDeviceSsid();
									} catch(Exception e) {
										e.printStackTrace();
									}
								}
							}.start();
						}
						
					}				
					
					mConnectingProgressBar.incrementProgressBy(1);
					// Each search step lasts 300 ms, so steps 50 to 100 take 15 seconds, with
					// probes at 50, 60, 70, 80 and 90: five in all.
					mHandler.sendEmptyMessageDelayed(SEARCH_DEVICE_SSID_WHAT, 300);
					
				} else {
					
					// Step 100 ends the search; the listener sees isSearchTimeout only after its
					// current receive returns or times out, so it may run up to 2 seconds longer.
					enableStartButton();
					mLoader.StopSmartConnection();
					isSearchTimeout = true;
					
					mSearchModule = null;
					mHandler.removeMessages(SEARCH_DEVICE_SSID_WHAT);
					mConnectingProgressBar.setProgress(0);
					
					// Locking devices keeps the listener from adding a device between the size
					// check and the database insert.
					synchronized (devices) {
					if (devices.size() == 0) {
					
						mConnectingProgressBar.setProgress(0);	
						mConnectingLayout.setVisibility(View.GONE);
						showDialog();
						return;
						
					} else {
						
						mSearchLayout.setVisibility(View.GONE);
						mConnectingProgressBar.setVisibility(View.GONE);
						mHelper.insertScanResultData(devices);
						// Records when this scan finished, next to the devices just stored, before
						// the screen closes.
						edit.putLong("scan_result_time", System.currentTimeMillis());						
						edit.commit();
						finish();
					}
					}
				}
				break;
				
			case CONNECTING_DEVICE_WHAT:
				
				// The check runs after the increment, so the first message moves 0 to 1, and only
				// 10, 20 … 50 stop the broadcast and 12, 22, 32, 42 restart it with the fields'
				// current values.
				if (mConnectingProgressBar.getProgress() < 50) {				
					mConnectingProgressBar.incrementProgressBy(1);
					mHandler.sendEmptyMessageDelayed(CONNECTING_DEVICE_WHAT, ONCE_TIME);
					int result;
					// Restart the smart connection broadcast periodically: stop at x0, start again at x2
					if (mConnectingProgressBar.getProgress() > 0 && mConnectingProgressBar.getProgress() % 10 == 0) {
						
						result = mLoader.StopSmartConnection();
						Log.i("yy", "stop.result = " + result);
						
					} else if (mConnectingProgressBar.getProgress() > 2 && mConnectingProgressBar.getProgress() % 10 == 2) {
						
						Log.i("yy", "start");
						String Password = mEditPassword.getText().toString();
						String SSID = mEditSSID.getText().toString();
						Log.i("yy", "SSID = " + SSID);
						result = mLoader.StartSmartConnection(SSID, Password, "");
						Log.i("yy", "start.result = " + result);
	 					
					} 
					
				}
				
				// Example: the message seen at 49 increments to 50, posts one more step, stops the
				// broadcast since 50 % 10 is 0, then lands here; removeMessages cancels that
				// posted step and the search phase begins at once at 50.
				if (mConnectingProgressBar.getProgress() == 50) {
					
					mHandler.removeMessages(CONNECTING_DEVICE_WHAT);
					mHandler.sendEmptyMessage(SEARCH_DEVICE_SSID_WHAT);
					
				}
				break;
			}
		}
		
	};

	
	
	/**
	 * Shown when a search ends with no device; progress is already 0 and the start button enabled.
	 */
	private void showDialog() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.galritia_dialog_title_connect_failed)
		.setMessage(R.string.galritia_dialog_content_connect_failed)
		.setCancelable(false)
		.setPositiveButton(R.string.galritia_dialog_btn_positive, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cleared before startConnect so the listener created in the next search phase
				// does not exit at once.
				isSearchTimeout = false;
				startConnect();
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.galritia_dialog_btn_negtive, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The negative choice leaves the form ready for another start with the current
				// fields.
				mHandler.removeMessages(CONNECTING_DEVICE_WHAT);
				mHandler.removeMessages(SEARCH_DEVICE_SSID_WHAT);
				enableStartButton();
				dialog.dismiss();
			}
		})
		.show();
	}

	
	
	/**
	 * Synchronized on the activity, the same lock the listener's finally block takes, so a probe
	 * never sends while the socket is being closed and cleared.
	 */
	public synchronized void findDeviceSsid() {
		Log.i("yy", "findDeviceSsid");
		String strip = "";
		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
		DhcpInfo dhcpinfo = mWifiManager.getDhcpInfo();
		String gatewayip = Formatter.formatIpAddress(dhcpinfo.gateway);
		Log.i("yy", "\u7f51\u5173\uff1a" + gatewayip);
		int ip = mWifiInfo.getIpAddress();
		Log.i("yy", "ip = " + ip);
		if (ip != 0) {  
         // Broadcast address of the local /24 subnet
         strip = ((ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ("255"));
         Log.i("yy", "strip = " + strip);
		}			
		
	    try {
	        
	        // A socket still open from a running listener is reused; one already closed was set to
	        // null in the listener's finally, so a new one is made.
	        if(ms == null) {
	        	ms = new MulticastSocket();
	        } 
	        Log.i("yy", "ms = " + ms);
	        // Runs before the send, so the listener is waiting when the reply to this probe
	        // arrives.
	        searchModule();
            
	    } catch (Exception e) {  
	        e.printStackTrace();
	    	Log.i("yy", "e=" + e.toString());
	    }

	    dataPacket = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);
	    String message = "HLK";
	    byte data[] = message.getBytes();
	    dataPacket.setData(data);
	    
	    dataPacket.setLength(data.length);

	    // Send the discovery probe to port 988 of the subnet broadcast address
	    try {
	        InetAddress ia = InetAddress.getByName(strip);
	        dataPacket = new DatagramPacket(data, data.length, ia, 988);
	        ms.send(dataPacket);
	        Log.i("yy", "ms2 = " + ms);
	    } catch (Exception e){
	    	e.printStackTrace();
	    	Log.i("yy", "e1=" + e.toString());
	    }
		
	}
	
	/**
	 * Starts the reply listener only if none is running; mSearchModule stays non-null until the
	 * listener ends or the search phase ends.
	 */
	public void searchModule() {
		Log.i("yy", "searchModule = " + mSearchModule);
		if (null == mSearchModule) {
			Log.i("yy", "searchModule2 = " + mSearchModule);
			mSearchModule = new Thread(new Runnable() {
				public void run() {
					// One 512-byte packet object serves every receive of this listener.
					dataReceive = new byte[512];
					pack = new DatagramPacket(dataReceive, dataReceive.length);
					try {
						while (!isSearchTimeout) {
					
						Log.i("yy", "searchModule.ms = " + ms);
						// A 2-second silence throws SocketTimeoutException, an IOException, which
						// ends the loop through the catch and finally; the next probe, 10 steps or
						// 3 seconds later, makes a new socket and listener.
						ms.setSoTimeout(2000);
						ms.receive(pack);
						Log.i("yy", "searchModule.ms2 = " + ms);
						// The reply payload, decoded with the platform default charset, is taken
						// as the device's SSID.
						udpresult = new String(pack.getData(), pack.getOffset(),pack.getLength());
						Log.i("yy", "searchModule.udpresult = " + udpresult);
					
						DeviceBean bean = new DeviceBean();
						// InetAddress.toString() gives the "/a.b.c.d" form for an address without
						// a host name, so substring(1) drops the slash.
						bean.ip = pack.getAddress().toString().substring(1);
						Log.i("yy", "bean.ip = " + bean.ip);
						bean.ssid = udpresult;
						Log.i("yy", "bean.ssid = " + bean.ssid);
						// Replies are deduplicated by SSID text. Only names containing ASAQUA or
						// SELTAVIK are kept; others are ignored.
						synchronized (devices) {
						if (!mSsidList.contains(bean.ssid)) {
							if (bean.ssid.contains("ASAQUA") || bean.ssid.contains("SELTAVIK") ) {
								mSsidList.add(bean.ssid);
								devices.add(bean);
							}
						}
						}					
					
						Log.i("yy", udpresult + "+" + pack.getAddress());
						}
					} catch (IOException e) {
					
						e.printStackTrace();
					
					} finally {
					
						// Closing and clearing both, under the lock the probes send with, lets the
						// next findDeviceSsid create a new socket and listener.
						synchronized (SmartConnection.this) {
							mSearchModule = null;
							ms.close();
							ms = null;
						}
					
					}
				
				}
			
			});
		
			mSearchModule.start();
		
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.galritia_wifi_sta_mode_connection_layout);
        // edit is kept for the scan_result_time write at the end of a successful search.
        sp = this.getSharedPreferences("main_shared", Context.MODE_PRIVATE);
		edit = sp.edit();
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Native methods need their library loaded first, so LoadLib runs before the JniLoader is
        // built and initialised.
        JniLoader.LoadLib();
        mLoader = new JniLoader();
        mLoader.InitSmartConnection("", null, 1, 0, 0);
        mHelper = new GalritiaDatabaseOpenHelper(this);
        if (mWifiManager.isWifiEnabled()) {
            List<ScanResult> ScanResultlist = mWifiManager.getScanResults();
            int len = ScanResultlist.size();
            for (int i = 0; i < len; i++) {
                ScanResult AccessPoint = ScanResultlist.get(i);
                if (AccessPoint.SSID.equals(mConnectedSsid)) {
                    boolean WpaPsk = AccessPoint.capabilities.contains("WPA-PSK");
                    boolean Wpa2Psk = AccessPoint.capabilities.contains("WPA2-PSK");
                    boolean Wpa = AccessPoint.capabilities.contains("WPA-EAP");
                    boolean Wpa2 = AccessPoint.capabilities.contains("WPA2-EAP");
                    if (AccessPoint.capabilities.contains("WEP")) {
                        mAuthMode = AuthModeOpen;
                        break;
                    }
                    else if (WpaPsk && Wpa2Psk) {
                        mAuthMode = AuthModeWPA1PSKWPA2PSK;
                        break;
                    } else if (Wpa2Psk) {
                        mAuthMode = AuthModeWPA2PSK;
                        break;
                    } else if (WpaPsk) {
                        mAuthMode = AuthModeWPAPSK;
                        break;
                    } else if (Wpa && Wpa2) {
                        mAuthMode = AuthModeWPA1WPA2;
                        break;
                    } else if (Wpa2) {
                        mAuthMode = AuthModeWPA2;
                        break;
                    } else if (Wpa) {
                        mAuthMode = AuthModeWPA;
                        break;
                    }
                    mAuthMode = AuthModeOpen;
                }
            }
        }
        initView();
	}
	
	private void initView() {
		mHeadText = (TextView) findViewById(R.id.galritia_header_txt);
		mHeadText.setText(getResources().getString(R.string.galritia_header_sta_text));
		mHeadBackImg = (ImageView) findViewById(R.id.galritia_header_back_img);
		mHeadBackImg.setOnClickListener(this);
		mEditSSID = (EditText) findViewById(R.id.galritia_wifi_sta_connection_ssid_edittext);
		// Called only after mEditSSID is found, since it writes into that field.
		setWifiEditSSIDText();
		mEditPassword = (EditText) findViewById(R.id.galritia_wifi_sta_connection_password_edittext);
		mShowPassword = (ImageView) findViewById(R.id.galritia_wifi_sta_connection_password_showpassword);
		mShowPassword.setOnClickListener(this);
		mSTAStartBtn = (Button) findViewById(R.id.galritia_wifi_sta_connection_start_btn);
		mSTAStartBtn.setOnClickListener(this);
		mSTAStopBtn = (Button) findViewById(R.id.galritia_wifi_sta_connection_cancel_btn);
		mSTAStopBtn.setOnClickListener(this);
		mSTAStopBtn.setTextColor(0xff8a8a8a);	
		mSTAStopBtn.getBackground().setColorFilter(0xff8a8a8a, PorterDuff.Mode.MULTIPLY);
		mSTAStopBtn.setEnabled(false);
		// Focus goes to the password, as the SSID field is already filled from the connected
		// network when Wi-Fi is on.
		mEditPassword.requestFocus();
		mConnectingProgressBar = (ProgressBar) findViewById(R.id.galritia_wifi_sta_connecting_progressbar);
		mConnectingLayout = findViewById(R.id.galritia_wifi_sta_connecting_linearlayout);
		mSearchLayout = findViewById(R.id.galritia_wifi_sta_search_linearlayout);
	}
	
	private void setWifiEditSSIDText() {
		// With Wi-Fi off the field stays empty and mConnectedSsid stays null.
		if (mWifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			mConnectedSsid = wifiInfo.getSSID();
			int iLen = mConnectedSsid.length();
			// getSSID wraps a readable name in double quotes, so a quoted HomeNet becomes HomeNet;
			// a name without quotes is kept as is.
			if (mConnectedSsid.startsWith("\"") && mConnectedSsid.endsWith("\"")) {
				mConnectedSsid = mConnectedSsid.substring(1, iLen - 1);
			}
			mEditSSID.setText(mConnectedSsid);
		}
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.galritia_header_back_img:
			mHandler.removeMessages(CONNECTING_DEVICE_WHAT);
			mHandler.removeMessages(SEARCH_DEVICE_SSID_WHAT);
			mLoader.StopSmartConnection();
			finish();
			break;
			
		case R.id.galritia_wifi_sta_connection_password_showpassword:
			// Any other input type leaves the field unchanged.
			if (mEditPassword.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
				mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mShowPassword.setImageResource(R.drawable.galritia_wifi_sta_connection_password_showpassword_icon);
			} else if (mEditPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
				// The visible state sets the variation alone, without TYPE_CLASS_TEXT, which is
				// exactly the value the first test compares against, so taps alternate between the
				// two states.
				mEditPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				mShowPassword.setImageResource(R.drawable.galritia_wifi_sta_connection_password_showpassword_see_icon);
			}
			break;
			
		case R.id.galritia_wifi_sta_connection_start_btn:			
			
			if (devices != null) {
				// Clears earlier results in memory and in the database, so a finished search
				// stores only devices that answered it.
				devices.clear();
			}
			mHelper.deleteScanResultData();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard so it does not cover the progress views startConnect shows.
			boolean isOpen = imm.isActive();
			if (isOpen) {
			imm.hideSoftInputFromWindow(mEditPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			startConnect();
			// Setting this after startConnect still comes in time, because no listener starts
			// before step 50, about 22 seconds later.
			isSearchTimeout = false;
			break;
			
		case R.id.galritia_wifi_sta_connection_cancel_btn:			
			mHandler.removeMessages(CONNECTING_DEVICE_WHAT);
			mHandler.removeMessages(SEARCH_DEVICE_SSID_WHAT);
			// Back to 0, so the next start runs a whole connect phase before the search.
			mConnectingProgressBar.setProgress(0);
			enableStartButton();
			mLoader.StopSmartConnection();			
			break;
		}
	}
	
	/**
	 * enableStartButton and disableStartButton mirror each other: exactly one of the two buttons
	 * is enabled, and the disabled one gets the grey 0xff8a8a8a tint, as initView sets for stop.
	 */
	private void enableStartButton() {
		mSTAStartBtn.setTextColor(Color.WHITE);	
		mSTAStartBtn.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		mSTAStartBtn.setEnabled(true);
		mSTAStopBtn.setTextColor(0xff8a8a8a);	
		mSTAStopBtn.getBackground().setColorFilter(0xff8a8a8a, PorterDuff.Mode.MULTIPLY);
		mSTAStopBtn.setEnabled(false);
	}
	
	private void disableStartButton() {
		mSTAStartBtn.setTextColor(0xff8a8a8a);	
		mSTAStartBtn.getBackground().setColorFilter(0xff8a8a8a, PorterDuff.Mode.MULTIPLY);
		mSTAStartBtn.setEnabled(false);
		mSTAStopBtn.setTextColor(Color.WHITE);	
		mSTAStopBtn.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		mSTAStopBtn.setEnabled(true);
	}
	
	@Override
	protected void onDestroy() {
		// Leaving by any way stops the progress steps and the broadcast.
		mHandler.removeMessages(CONNECTING_DEVICE_WHAT);
		mHandler.removeMessages(SEARCH_DEVICE_SSID_WHAT);
		mLoader.StopSmartConnection();
		super.onDestroy();
	}

	private void startConnect() {
		// Cleared so an SSID seen in a previous search can be added again.
		mSsidList.clear();
    	String SSID = mEditSSID.getText().toString();
        String Password = mEditPassword.getText().toString();                      
        // The first native broadcast starts here at step 0; the handler then stops and restarts it
        // every ten steps.
        mLoader.StartSmartConnection(SSID, Password, "");  
		disableStartButton();
		mConnectingLayout.setVisibility(View.VISIBLE);
		mSearchLayout.setVisibility(View.VISIBLE);
		// Progress is 0 here on each way back to start, since the timeout and cancel paths reset
		// it; this first message runs without delay.
		mHandler.sendEmptyMessage(CONNECTING_DEVICE_WHAT);
	}
	
}
