/*
 * Shows the current Wi-Fi connection and leads to the control screen in AP or STA mode. Once a
 * location permission is granted, refreshSSIDText reads the connected SSID: a name containing
 * "ASAQUA" or "SELTAVIK" selects AP mode and clears stored scan results; any other name selects
 * STA mode, loading devices from the database and restoring earlier selections from the "select"
 * extra. In STA mode the connect button probes every device with a TCP connect on its own thread,
 * and the main-thread handler reacts: 0 shows the list, 2 follows the removal of an unreachable
 * device, and 1 arrives once all probes have finished and opens the main system screen with the
 * selected addresses joined by ";". Home and settings return a "mode" result and work only when
 * the "connected" extra was true.
 */
package com.galritia.lightcontroller;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltavik.lightcontroller.R;
import com.galritia.lightcontroller.database.GalritiaDatabaseOpenHelper;
import com.galritia.lightcontroller.utils.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import mediatek.android.IoTManager.DeviceBean;
import mediatek.android.IoTManager.ResultAdapter;
import mediatek.android.IoTManager.SmartConnection;

/**
 * Wi-Fi screen. An SSID containing "ASAQUA" or "SELTAVIK" is treated as AP mode; any other SSID is
 * treated as STA mode, which lists scanned devices stored in the database.
 */
public class GalritiaWifiActivity extends GalritiaBaseActivity implements View.OnClickListener{

    private View homeBtn, systemBtn, wifiBtn;
    private TextView wifiTxt, homeTxt, systemTxt;
    private ImageView wifiImg, homeImg, systemImg;
    private WifiManager mWifiManager;
    private View mWifiApListView, mStaLine, mSearchResultView;
    private TextView mAPListTxt, mAvPatternTxt, mApNoneTxt, mStaNoneTxt;
    private TextView mToolBarText;
    private TextView mConnectedSSIDText, connectedTitleText;
    private ImageView mToolBarBackImg, mWifiApModeImg, mWifiStaModeImg, mWifiStaInImg;
    private Button mWifiStaModeInBtn, mWifiAPModeInBtn;
    private ImageView mWifiConnectedImg;
    private Dialog mDialog;
    /**
     * Copied from the "connected" extra; it decides whether the home and settings buttons get
     * click listeners, and it is passed on when entering AP mode.
     */
    private boolean isConnected;

    private static final int REQUEST_AP = 100861;
    private static final int REQUEST_STA = 10086;
    /**
     * Set by refreshSSIDText; probe threads read it, so removals and navigation happen only while
     * the screen is in STA mode.
     */
    private boolean isSta = false;
    
    private ListView mSearchResultListView;
    private ResultAdapter mResultAdapter;
    /**
     * A copy-on-write list, because probe threads remove entries while the main thread reads the
     * list; refreshSSIDText replaces the whole reference with the list read from the database.
     */
    private CopyOnWriteArrayList<DeviceBean> devices = new CopyOnWriteArrayList<DeviceBean>();
    /**
     * One reachability result per probe, appended under a lock on this list by the probe threads
     * and read by handler case 1.
     */
    private ArrayList<Boolean> connectLists = new ArrayList<Boolean>();
    private GalritiaDatabaseOpenHelper mHelper;
    /**
     * Selection snapshot: taken from the "select" extra on creation, then rebuilt in case 1 from
     * every device before navigating.
     */
    private ArrayList<DeviceBean> oldDevice = null;
    
    
    /**
     * Created while the activity is being constructed on the main thread, so all three cases run
     * on the UI thread and may touch views.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    mStaLine.setVisibility(View.GONE);
                    mSearchResultView.setVisibility(View.VISIBLE);
                    // The adapter is built on the first message 0; later messages reuse it with
                    // the current list.
                    if(mResultAdapter == null) {
                        mResultAdapter = new ResultAdapter(GalritiaWifiActivity.this, devices);
                        mSearchResultListView.setAdapter(mResultAdapter);
                    }else {
                        mResultAdapter.setDevices(devices);
                        mResultAdapter.notifyDataSetChanged();
                    }
                    break;

                case 1:
                    // Navigation goes ahead only if every recorded probe succeeded; a single
                    // failure stops it, and an empty result list passes.
                    boolean isConnect = true;
                    for(int i = 0; i < connectLists.size(); i++) {
                        if(!connectLists.get(i)) {
                            isConnect = false;
                            break;
                        }
                    }
                    if(isConnect) {
                        StringBuilder ipBuilder = new StringBuilder();
                        oldDevice = new ArrayList<DeviceBean>();
                        for(int i = 0; i < devices.size(); i++) {
                            if(devices.get(i).isSelect) {
                                ipBuilder.append(devices.get(i).ip).append(";");
                            }
                            oldDevice.add(devices.get(i));
                        }
                        String ipString = ipBuilder.toString();
                        // When nothing is selected the string is empty and the screen stays open.
                        if(ipString.length() > 1) {
                            String ip = ipString.substring(0, ipString.lastIndexOf(";"));
                            Log.i("yy", "ip = "+ip);
                            Intent intent = new Intent(GalritiaWifiActivity.this, GalritiaMainSystemAcitivity.class);
                            intent.putExtra("ip", ip);
                            intent.putExtra("ap_sta", "STA");
                            intent.putExtra("select", oldDevice);
                            startActivity(intent);
                            finish();
                        }
                        
                    }
                    break;

                case 2:
                    // Sent after a probe has removed a device; once the list becomes empty the
                    // screen falls back to the empty-state line.
                    mResultAdapter.setDevices(devices);
                    mResultAdapter.notifyDataSetChanged();
                    if(devices.size() == 0) {
                        mStaLine.setVisibility(View.VISIBLE);
                        mSearchResultView.setVisibility(View.GONE);
                    }
                    // Several failed probes each send message 2, but only the first shows the
                    // dialog, because mDialog stays set until onResume or a permission grant
                    // clears it.
                    if(mDialog == null && !GalritiaWifiActivity.this.isFinishing()) {
                        mDialog = new AlertDialog.Builder(GalritiaWifiActivity.this)
                            .setMessage(R.string.galritia_wifi_unconnect_text)
                            .setCancelable(false)
                            .setPositiveButton(R.string.galritia_dialog_btn_positive, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    }
                    break;

                default:
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.galritia_wifi_main_layout);
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        this.isConnected = getIntent().getBooleanExtra("connected", false);
        mHelper = new GalritiaDatabaseOpenHelper(this);
        // Null when the extra is absent, in which case selections are not restored.
        oldDevice = (ArrayList<DeviceBean>) getIntent().getSerializableExtra("select");
        initView();
    }

    @Override
    protected void onResume() {
        // A request is made only when both location permissions are denied, and refreshing then
        // waits for onRequestPermissionsResult; having either permission refreshes at once.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 321);
        }else {
            refreshSSIDText();
            // Clearing the dialog lets the next failed probe show a new one.
            mDialog = null;
        }
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Either permission is enough, as in onResume; otherwise the activity closes. An
        // interrupted request returns no results and counts as refused.
        if(grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            refreshSSIDText();
            mDialog = null;
        }else {
            finish();
        }
    }

    private void initView() {
        connectedTitleText = (TextView) findViewById(R.id.galritia_wifi_main_connecte_text);
        mSearchResultListView = (ListView) findViewById(R.id.galritia_wifi_sta_search_result_listview);
        // Tapping a row toggles that device's selection, which decides whether its address is sent
        // on when connecting.
        mSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(devices.get(position).isSelect) {
                    devices.get(position).isSelect = false;
                }else {
                    devices.get(position).isSelect = true;
                }
                mResultAdapter.notifyDataSetChanged();
            }
        });
        mStaLine = findViewById(R.id.galritia_wifi_sta_line);
        mSearchResultView = findViewById(R.id.galritia_wifi_sta_search_layout);
        mToolBarText = (TextView) findViewById(R.id.galritia_header_txt);
        mToolBarText.setText(getResources().getString(R.string.galritia_bottom_wifi_text));
        mAvPatternTxt = (TextView) findViewById(R.id.galritia_wifi_main_pattern_avialable_text);
        mApNoneTxt = (TextView) findViewById(R.id.galritia_wifi_ap_none_txt);
        mStaNoneTxt = (TextView) findViewById(R.id.galritia_wifi_sta_none_txt);
        mWifiApListView = findViewById(R.id.galritia_wifi_ap_list_layout);
        mAPListTxt = (TextView) findViewById(R.id.galritia_wifi_ap_content_txt);
        mToolBarBackImg = (ImageView) findViewById(R.id.galritia_header_back_img);
        mToolBarBackImg.setVisibility(View.GONE);
        mWifiStaModeImg = (ImageView) findViewById(R.id.galritia_wifi_sta_mode_img);
        mWifiStaModeImg.setOnClickListener(this);
        mWifiApModeImg = (ImageView) findViewById(R.id.galritia_wifi_ap_mode_Img);
        mWifiApModeImg.setOnClickListener(this);

        mWifiStaInImg = (ImageView) findViewById(R.id.galritia_wifi_sta_in_img);
        mWifiStaModeInBtn = (Button) findViewById(R.id.galritia_wifi_sta_search_result_connect_btn_1);
        mWifiAPModeInBtn = (Button) findViewById(R.id.galritia_wifi_ap_in_btn);
        mWifiStaModeInBtn.setOnClickListener(this);
        mWifiAPModeInBtn.setOnClickListener(this);
        mWifiStaInImg.setOnClickListener(this);
        mConnectedSSIDText = (TextView) findViewById(R.id.galritia_wifi_main_connected_ssid_text);
        wifiBtn = findViewById(R.id.galritia_main_wifi_btn_layout);
        wifiImg = (ImageView) findViewById(R.id.galritia_main_wifi_btn_pic);
        wifiTxt = (TextView) findViewById(R.id.galritia_main_wifi_btn_txt);
        wifiImg.setImageDrawable(getResources().getDrawable(R.drawable.galritia_main_wifi_highlight_img));
        wifiTxt.setTextColor(Color.WHITE);

        homeBtn = findViewById(R.id.galritia_main_home_btn_layout);
        homeImg = (ImageView) findViewById(R.id.galritia_main_home_btn_pic);
        homeTxt = (TextView) findViewById(R.id.galritia_main_home_btn_txt);
        systemBtn = findViewById(R.id.galritia_main_setting_btn_layout);
        systemImg = (ImageView) findViewById(R.id.galritia_main_setting_btn_pic);
        systemTxt = (TextView) findViewById(R.id.galritia_main_setting_btn_txt);

        // Without the "connected" flag the two buttons are disabled and get no listener, so the
        // result paths in onClick cannot run.
        if(!isConnected) {
            homeBtn.setEnabled(false);
            systemBtn.setEnabled(false);
        }else {
            homeBtn.setOnClickListener(this);
            systemBtn.setOnClickListener(this);
        }
    }

    /**
     * 更新连接的SSID的状态
     */
    private void refreshSSIDText() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // If Wi-Fi is connected but reported as disabled, neither branch runs and the views keep
        // their previous state.
        if(wifiNetworkInfo.isConnected()) {
            if(mWifiManager.isWifiEnabled()) {
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                String mConnectedSsid = wifiInfo.getSSID();
                int iLen = mConnectedSsid.length();
                // Example: an SSID reported as "\"Home\"" becomes Home; an SSID without
                // surrounding quotes is kept as it is.
                if (mConnectedSsid.startsWith("\"") && mConnectedSsid.endsWith("\""))
                {
                    mConnectedSsid=mConnectedSsid.substring(1, iLen-1); //去除ssid两端的双引号
                }
                mConnectedSSIDText.setText(mConnectedSsid);
                if(mConnectedSsid.contains("ASAQUA") || mConnectedSsid.contains("SELTAVIK")){
                    isSta = false;
                    mAvPatternTxt.setText("AP");
                    mAvPatternTxt.setTextColor(Color.WHITE);
                    mConnectedSSIDText.setTextColor(Color.WHITE);
                    mAPListTxt.setText(mConnectedSsid);
                    mWifiStaModeInBtn.setVisibility(View.GONE);
                    mWifiAPModeInBtn.setVisibility(View.VISIBLE);
                    mWifiStaInImg.setVisibility(View.INVISIBLE);
                    mWifiApListView.setVisibility(View.VISIBLE);
                    // Entering AP mode drops any stored STA scan results.
                    mHelper.deleteScanResultData();
                    mStaNoneTxt.setVisibility(View.VISIBLE);
                    mStaNoneTxt.setTextColor(0xff8a8a8a);
                    mStaLine.setVisibility(View.VISIBLE);
                    mSearchResultView.setVisibility(View.GONE);
                    mApNoneTxt.setVisibility(View.GONE);
                    connectedTitleText.setText(R.string.galritia_wifi_main_connected_ap_title_text);
                }else {
                    isSta = true;
                    Log.i("yy", "oldDevice = " + oldDevice);
                    // Replaces the list with a fresh one from the database, so selections are
                    // copied over by position. Example: 3 old entries and 2 new ones copy only the
                    // first 2 flags.
                    devices = mHelper.getScanResultData();
                    if(oldDevice != null) {
                        for(int i = 0; i < oldDevice.size() && i < devices.size(); i++) {
                            devices.get(i).isSelect = oldDevice.get(i).isSelect;
                        }
                    }
                    Log.i("yy", "devices = " + devices);
                    // Message 0 is sent only when devices exist; otherwise the result list is not
                    // shown.
                    if(devices.size() > 0) {
                        mHandler.sendEmptyMessage(0);
                    }
                    mAvPatternTxt.setText("STA");
                    mAvPatternTxt.setTextColor(Color.WHITE);
                    mConnectedSSIDText.setTextColor(Color.WHITE);
                    mWifiStaModeInBtn.setVisibility(View.VISIBLE);
                    mWifiStaInImg.setVisibility(View.VISIBLE);
                    mWifiAPModeInBtn.setVisibility(View.GONE);
                    mStaNoneTxt.setVisibility(View.GONE);
                    mApNoneTxt.setVisibility(View.VISIBLE);
                    mApNoneTxt.setTextColor(0xff8a8a8a);
                    mWifiApListView.setVisibility(View.GONE);
                    connectedTitleText.setText(R.string.galritia_wifi_main_connected_title_text);
                }
            }
        }else {
            // Without a Wi-Fi connection the mode resets to none and stored scan results are
            // deleted.
            isSta = false;
            mHelper.deleteScanResultData();
            mAvPatternTxt.setText(R.string.galritia_wifi_none_text);
            mAvPatternTxt.setTextColor(0xff8a8a8a);
            mConnectedSSIDText.setText(R.string.galritia_wifi_none_text);
            mConnectedSSIDText.setTextColor(0xff8a8a8a);
            mStaLine.setVisibility(View.VISIBLE);
            mSearchResultView.setVisibility(View.GONE);
            mWifiStaModeInBtn.setVisibility(View.GONE);
            mWifiAPModeInBtn.setVisibility(View.GONE);
            mApNoneTxt.setVisibility(View.VISIBLE);
            mStaNoneTxt.setVisibility(View.VISIBLE);
            mWifiStaInImg.setVisibility(View.INVISIBLE);
            mWifiApListView.setVisibility(View.GONE);
            connectedTitleText.setText(R.string.galritia_wifi_main_connected_none_title_text);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.galritia_main_home_btn_layout:
                Log.i("yy", "home");
                Intent homeIntent = new Intent();
                // The result carries mode 0 for home and 1 for settings, always with result code
                // 0.
                homeIntent.putExtra("mode", 0);
                setResult(0, homeIntent);
                finish();
                break;

            case R.id.galritia_main_setting_btn_layout:
                Intent systemIntent = new Intent();
                systemIntent.putExtra("mode", 1);
                setResult(0, systemIntent);
                finish();
                break;
            case R.id.galritia_wifi_ap_in_btn:
                Intent apIntent = new Intent(GalritiaWifiActivity.this, GalritiaMainSystemAcitivity.class);
                // In AP mode the device address is the DHCP server address of the connected
                // hotspot.
                String ip = getConnectDhcpIp();
                apIntent.putExtra("ip", ip);
                apIntent.putExtra("connected", isConnected);
                apIntent.putExtra("ap_sta", "AP");
                startActivity(apIntent);
                finish();
                break;
            case R.id.galritia_wifi_ap_mode_Img:
                Intent apInfoIntent = new Intent(GalritiaWifiActivity.this, ApInfoActivity.class);
                startActivity(apInfoIntent);
                break;
            case R.id.galritia_wifi_sta_in_img:
                Intent staConnectIntent = new Intent(GalritiaWifiActivity.this, SmartConnection.class);
                // Opens the SmartConnection screen with REQUEST_STA as the request code.
                startActivityForResult(staConnectIntent, REQUEST_STA);
                break;
            case R.id.galritia_wifi_sta_mode_img:
                Intent staInfoIntent = new Intent(GalritiaWifiActivity.this, StaInfoActivity.class);
                startActivity(staInfoIntent);
                break;
            case R.id.galritia_wifi_sta_search_result_connect_btn_1:
                            // Results from an earlier attempt are cleared, and count is fixed now
                            // so the probe threads can tell which of them finishes last.
                            connectLists.clear();
                            final int count = devices.size();
                            for(int i = 0; i < devices.size(); i++) {
                                Log.i("yy", "i = "+i);
                
                                final DeviceBean deviceBean = devices.get(i);
                                // 尝试连接设备的8080端口以检测其是否可达
                                new Thread() {
                
                                    public void run() {
                                        boolean isConnect = false;
                                        // A probe counts as reachable if a TCP connection to
                                        // Utils.PORT opens within 3000 ms; the socket is closed
                                        // right away either way.
                                        Socket socket = new Socket();
                                        Log.i("yy", "deviceBean.ip = "+deviceBean.ip);
                                        SocketAddress socAddress = new InetSocketAddress(deviceBean.ip, Utils.PORT);
                                        try {
                                            socket.connect(socAddress, 3000);
                                            isConnect = true;
                                        } catch (IOException e) {
                                            isConnect = false;
                                            e.printStackTrace();
                                        } finally {
                                            try {
                                                socket.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        boolean isLast;
                                        // Adding and checking the size under one lock means
                                        // exactly one thread sees the size reach count.
                                        synchronized (connectLists) {
                                            connectLists.add(isConnect);
                                            isLast = connectLists.size() == count;
                                        }
                                        Log.i("yy", "isConnect = "+isConnect);
                                        // In STA mode an unreachable device is removed from both
                                        // the list and the database before the UI is refreshed.
                                        if(!isConnect && isSta) {
                                            devices.remove(deviceBean);
                                            mHelper.deleteSingleScanResult(deviceBean);
                                            mHandler.sendEmptyMessage(2);
                                        }
                                        // The probe that finishes last posts message 1, so every
                                        // result is in before navigation is decided.
                                        if(isLast && isSta) {
                                            Message msg = Message.obtain();
                                            msg.what = 1;
                                            mHandler.sendMessage(msg);
                                        }
                                    };
                                }.start();
                
                            }
                            break;

            default:
                break;
        }
    }

    /**
     * 获取连接热点的Ip地址
     */
    private String getConnectDhcpIp() {
        // serverAddress is an int, which intToIp turns into dotted form.
        return intToIp(mWifiManager.getDhcpInfo().serverAddress);
    }

    /**
     * 将整型数字转化为ip地址
     */
    private String intToIp(int i) {
        return (i & 0xFF)+"."+
        ((i >> 8) & 0xFF)+"."+
        ((i >> 16) & 0xFF)+"."+
        (i >> 24 & 0xFF);
    }
}
