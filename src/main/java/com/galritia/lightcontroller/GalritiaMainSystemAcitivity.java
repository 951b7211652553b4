/*
 * Main screen with a home tab and a system tab sharing one fragment container, plus a wifi button
 * that opens the wifi activity for a result. onCreate parses the semicolon-separated "ip" extra
 * into ips and sends a state query to each address; the replies reach mHandler, which stores the
 * light state in preferences. The static isConnected flag decides which tab onResume shows: while
 * it is false, onResume reads "mode" from the intent, and while it is true, onResume keeps the
 * mode set by onActivityResult. onNewIntent and onActivityResult refresh ips, and showFragment
 * pushes them into the shown fragment.
 */
package com.galritia.lightcontroller;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltavik.lightcontroller.R;
import com.galritia.lightcontroller.fragment.GalritiaMainFragment;
import com.galritia.lightcontroller.fragment.GalritiaSystemFragment;
import com.galritia.lightcontroller.utils.TCP;
import com.galritia.lightcontroller.utils.Utils;

import java.util.ArrayList;

import mediatek.android.IoTManager.DeviceBean;

public class GalritiaMainSystemAcitivity extends GalritiaBaseActivity implements
		View.OnClickListener {
	private View wifiBtn;
	private ImageView wifiImg;
	private TextView wifiTxt;
	private View homeBtn;
	private ImageView homeImg;
	private TextView homeTxt;
	private View systemBtn;
	private ImageView systemImg;
	private TextView systemTxt;
	private FragmentManager fragmentManager;
	private GalritiaMainFragment mainFragment;
	private String[] ips;
	private int mode;
	/**
	 * It is static, so it outlives instances. It is cleared when the wifi activity opens and set
	 * when a result with data returns, and it decides whether onResume trusts the intent's mode.
	 */
	public static boolean isConnected = false;
	private ArrayList<DeviceBean> beans = null;
	private GalritiaSystemFragment systemFragment;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.galritia_activity_main_system);
		initViews();
		fragmentManager = getFragmentManager();
		// After a restore the fragment manager already holds the tabs, so they are looked up by tag.
		mainFragment = (GalritiaMainFragment) fragmentManager.findFragmentByTag("main");
		systemFragment = (GalritiaSystemFragment) fragmentManager.findFragmentByTag("system");
		String ip = getIntent().getStringExtra("ip");
		beans = (ArrayList<DeviceBean>) getIntent().getSerializableExtra("select");
		if (ip != null && ip.contains(";")) {
			ips = ip.split(";");
		} else {
			ips = new String[1];
			ips[0] = ip;
		}

		// Each address gets its own thread, so "a;b" starts two and the network work stays off the
		// main thread. With several devices, the last reply to arrive sets the stored state.
		for (final String mIp : ips) {

			new Thread() {
				@Override
				public void run() {
					TCP.sendTcpMsgResponse(GalritiaMainSystemAcitivity.this, mIp,
							Utils.PORT, "B11110", Utils.getTimeSecond(), mHandler);
				}
			}.start();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls in onResume and onActivityResult
		// read the new extras.
		setIntent(intent);
		String ip = getIntent().getStringExtra("ip");
		beans = (ArrayList<DeviceBean>) getIntent().getSerializableExtra("select");
		if (ip != null && ip.contains(";")) {
			ips = ip.split(";");
		} else {
			ips = new String[1];
			ips[0] = ip;
		}
		// Only fragments that already exist are updated here; a tab built later receives ips from
		// showFragment.
		if (mainFragment != null) {
			mainFragment.setIp(ips);
		}
		if (systemFragment != null) {
			systemFragment.setIp(ips);
		}
	}

	@Override
	protected void onResume() {
		// onActivityResult runs before onResume, so once it has set isConnected, its chosen mode
		// is kept and not overwritten by the intent's.
		if (!isConnected) {
			mode = getIntent().getIntExtra("mode", 0);
		}
		showFragment(mode);
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			// Result code 0 is RESULT_CANCELED; in that case the returning activity picks the tab
			// through its own "mode" extra, defaulting to home.
			if (resultCode == 0) {
				mode = data.getIntExtra("mode", 0);
			} else if (resultCode == RESULT_OK) {
				mode = 0;
				// On RESULT_OK the addresses are reparsed from this activity's intent, not from
				// data.
				String ip = getIntent().getStringExtra("ip");
				if (ip != null && ip.contains(";")) {
					ips = ip.split(";");

				} else {
					ips = new String[1];
					ips[0] = ip;
				}
			}
			// When data is null, isConnected stays false, so the next onResume falls back to the
			// intent's mode.
			isConnected = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initViews() {
		wifiBtn = findViewById(R.id.galritia_main_wifi_btn_layout);
		wifiImg = (ImageView) findViewById(R.id.galritia_main_wifi_btn_pic);
		wifiTxt = (TextView) findViewById(R.id.galritia_main_wifi_btn_txt);

		homeBtn = findViewById(R.id.galritia_main_home_btn_layout);
		homeImg = (ImageView) findViewById(R.id.galritia_main_home_btn_pic);
		homeTxt = (TextView) findViewById(R.id.galritia_main_home_btn_txt);

		systemBtn = findViewById(R.id.galritia_main_setting_btn_layout);
		systemImg = (ImageView) findViewById(R.id.galritia_main_setting_btn_pic);
		systemTxt = (TextView) findViewById(R.id.galritia_main_setting_btn_txt);

		wifiBtn.setOnClickListener(this);
		homeBtn.setOnClickListener(this);
		systemBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.galritia_main_wifi_btn_layout:
				isConnected = false;
				Intent intent = new Intent(this, GalritiaWifiActivity.class);
				intent.putExtra("connected", true);
				intent.putExtra("select", beans);
				// REQUEST_WIFI is not checked in onActivityResult; only the result code and
				// data matter.
				startActivityForResult(intent, Utils.REQUEST_WIFI);
				break;
			case R.id.galritia_main_home_btn_layout:
				mode = 0;
				showFragment(mode);
				break;
			case R.id.galritia_main_setting_btn_layout:
				mode = 1;
				showFragment(mode);
				break;
			default:
				break;
		}
	}

	/**
	 * clearSelection first resets all three buttons to the unselected look, and then only the
	 * chosen tab is highlighted. An index other than 0 or 1 leaves every tab unselected and both
	 * fragments hidden.
	 */
	private void showFragment(int index) {
		clearSelection();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 隐藏所有的Fragment，防止重叠
		hideFragments(transaction);
		switch (index) {
			case 0:
				mode = 0;
				// 更改home按钮状态
				homeImg.setImageDrawable(getResources().getDrawable(
						R.drawable.galritia_main_home_highlight));
				homeTxt.setTextColor(Color.WHITE);
				if (mainFragment == null) {
					// The fragment is built once with the current ips; later shows only unhide it.
					mainFragment = new GalritiaMainFragment(this, ips);
					transaction.add(R.id.galritia_main_wifi_fragment_container,
							mainFragment, "main");
				} else {
					transaction.show(mainFragment);
				}
				// This runs after both add and show, so the fragment holds the latest ips,
				// including ones changed by onNewIntent or onActivityResult.
				mainFragment.setIp(ips);
				break;
			case 1:
				mode = 1;
				// 更改system按钮状态
				systemImg.setImageDrawable(getResources().getDrawable(
						R.drawable.galritia_main_system_highlight));
				systemTxt.setTextColor(Color.WHITE);
				if (systemFragment == null) {
					systemFragment = new GalritiaSystemFragment(this, ips);
					transaction.add(R.id.galritia_main_wifi_fragment_container,
							systemFragment, "system");
				} else {
					transaction.show(systemFragment);
				}
				systemFragment.setIp(ips);
				break;
			default:
				break;
		}
		transaction.commit();
	}

	private void clearSelection() {
		wifiImg.setImageDrawable(getResources().getDrawable(
				R.drawable.galritia_main_wifi));
		wifiTxt.setTextColor(Color.parseColor("#ff5473a9"));
		homeTxt.setTextColor(Color.parseColor("#ff5473a9"));
		homeImg.setImageDrawable(getResources().getDrawable(
				R.drawable.galritia_main_home));
		systemTxt.setTextColor(Color.parseColor("#ff5473a9"));
		systemImg.setImageDrawable(getResources().getDrawable(
				R.drawable.galritia_main_system));
	}

	private void hideFragments(FragmentTransaction transaction) {
		if (mainFragment != null) {
			transaction.hide(mainFragment);
		}
		if (systemFragment != null) {
			transaction.hide(systemFragment);
		}
	}

	/**
	 * Handles TCP replies: TCP_RESPONSE with obj "B11110" answers the state query sent from onCreate.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The reply text comes from the message bundle, while msg.obj tells which command the
			// reply belongs to.
			String response = msg.getData().getString("tcp_response_extra");
			switch (msg.what) {
				case Utils.TCP_RESPONSE:
					if ("B11110".equals(msg.obj)) {
						SharedPreferences sharedPreferences = getSharedPreferences(
								"main_shared", Activity.MODE_PRIVATE);
						SharedPreferences.Editor edit = sharedPreferences.edit();
						// Only "OPEN" and "CLOSE" change "main_light_control"; any other reply
						// leaves the stored value as it was, although commit still runs.
						if ("OPEN".equals(response)) {
							edit.putBoolean("main_light_control", true);
						} else if ("CLOSE".equals(response)) {
							edit.putBoolean("main_light_control", false);

						}
						edit.commit();
					}
					break;

			}
		}
	};
}
