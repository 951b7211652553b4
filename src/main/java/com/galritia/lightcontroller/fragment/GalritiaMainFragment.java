/*
 * Runs the home screen of a light controller: a clock, the six channel brightness values of the
 * next scheduled step, an on/off switch that sends TCP commands to every stored address, and
 * buttons that open other screens. refreshList reads every database row and splits it into pending
 * timer steps and cloud/thunder items, then messages mHandler. mHandler shows the first pending
 * step and arms mTimeListRefresh for that step's start time; the runnable drops the step once
 * reached and asks the handler again. The switch state lives in shared preferences under
 * "main_light_control" (default true) and is read on touch, resume and re-show.
 */
package com.galritia.lightcontroller.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltavik.lightcontroller.R;
import com.galritia.lightcontroller.GalritiaCloudThunderActivity;
import com.galritia.lightcontroller.GalritiaMainSystemAcitivity;
import com.galritia.lightcontroller.GalritiaManualActivity;
import com.galritia.lightcontroller.GalritiaTimeActivity;
import com.galritia.lightcontroller.data.GalritiaDataBaseBean;
import com.galritia.lightcontroller.data.GalritiaListBean;
import com.galritia.lightcontroller.database.GalritiaDatabaseOpenHelper;
import com.galritia.lightcontroller.utils.TCP;
import com.galritia.lightcontroller.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lint's ValidFragment check objects to the non-default constructor; when the framework recreates
 * the fragment it uses the empty one, leaving mContext and mIp null until set.
 */
@SuppressLint("ValidFragment")
public class GalritiaMainFragment extends Fragment implements View.OnClickListener {

    /* UI define */
    private ImageView mBackImg;
    /**
     * Shows the schedule mode label, cycled by taps on the mode selector.
     */
    private TextView mScheduleText;
    /**
     * Six channel texts, filled only from the first pending timer step in mHandler.
     */
    private TextView mBrightBlukOne;
    private TextView mBrightBlukTwo;
    private TextView mBrightBlukThree;
    private TextView mBrightBlukFour;
    private TextView mBrightBlukFive;
    private TextView mBrightBlukSix;
    private TextView mTimeText;

    private Button mSyncTimeBtn;

    private View mManualBtn;
    private ImageView mManualImg;
    private TextView mManualTxt;
    private View mTimerBtn;
    private ImageView mTimerImg;
    private TextView mTimerTxt;
    private View mThunderBtn;
    private ImageView mThunderImg;
    private TextView mThunderTxt;
    private View mCloudBtn;
    private ImageView mCloudImg;
    private TextView mCloudTxt;

    private ImageView mLightSwitch;

    /* data define */
    private ArrayList<GalritiaDataBaseBean> mDataBaseBeans; // for all data
    /**
     * Future steps of the last timer, SPS or LPS row, in ascending begin order with equal adjacent
     * begins dropped; index 0 is always the next step to show.
     */
    private ArrayList<GalritiaListBean> mTimerBeans = new ArrayList<GalritiaListBean>();
    /**
     * Cloud and thunder items whose end time has not passed, sorted by the bean's own ordering.
     */
    private ArrayList<GalritiaListBean> mCloudThunderBeans = new ArrayList<GalritiaListBean>();

    /* tmp data */
    private int type = Utils.TIMER_TYPE;
    /**
     * Time of the last finished switch send, used for a 200 ms debounce; volatile because sender
     * threads write it and the touch handler reads it on the main thread.
     */
    private volatile long time = 0;
    /**
     * Raw address string from the activity intent, forwarded unchanged to the screens opened from
     * here.
     */
    private String ipGetIntent;
    /**
     * Addresses that receive switch and time-sync commands; rebuilt from the intent on every
     * resume.
     */
    private String[] mIp;
    private View mainView;
    private Context mContext;

    /* database define */
    private GalritiaDatabaseOpenHelper mHelper;
    private SharedPreferences sp;
    private boolean isOpen;
    private SharedPreferences.Editor edit;

    /**
     * Used by the framework on recreation; mContext then stays null, and onCreate builds the
     * helper from it.
     */
    public GalritiaMainFragment(){}

    /**
     * The normal way to create this fragment, supplying the context the database helper is built
     * from and an initial address list.
     */
    public GalritiaMainFragment(Context mContext, String[] mIp) {
        super();
        this.mContext=mContext;
        this.mIp=mIp;
    }

    /* 设置“开关”状态 */
    private boolean isChecked;

    /**
     * Any value set here is replaced by the intent addresses in the next onResume.
     */
    public void setIp(String[] mIp) {
        this.mIp=mIp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = new GalritiaDatabaseOpenHelper(mContext);
        // Private preferences file holding the switch state shared by all handlers in this class.
        sp = getActivity().getSharedPreferences("main_shared", Context.MODE_PRIVATE);
        edit = sp.edit();
    }

    @Override
    public void onPause() {
        // Cancels the clock tick and the pending schedule wake-up so neither touches views while
        // paused; onResume restarts only the clock.
        mHandler.removeCallbacks(mTimeListRefresh);
        mHandler.removeCallbacks(mTimeRefresher);
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hidden fragments stop both loops, mirroring onPause.
        if(hidden){
            mHandler.removeCallbacks(mTimeListRefresh);
            mHandler.removeCallbacks(mTimeRefresher);
        }else{
            // When shown again the clock restarts at once; the schedule is rebuilt only if the
            // stored switch state is on.
            mHandler.post(mTimeRefresher);
            if(sp.getBoolean("main_light_control", true)){
                refreshList();
            }
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Rebuilds both lists from every database row, keeping only future timer steps and unfinished
     * cloud/thunder items, then lets mHandler update the channel texts.
     */
    public void refreshList(){
        mDataBaseBeans = (ArrayList) mHelper.getData(-1);
        Log.i("yy", "size = "+ mDataBaseBeans.size());
        // Both lists are emptied first, so an empty database ends with nothing pending and the
        // handler skips the display update.
        mTimerBeans.clear();
        mCloudThunderBeans.clear();
        if(mDataBaseBeans == null || mDataBaseBeans.size() ==0){
            mHandler.sendEmptyMessage(REFRESH_LIST_WAHT);
            return;
        }
        for(int i=0;i<mDataBaseBeans.size();i++){
            GalritiaDataBaseBean bean = mDataBaseBeans.get(i);
            long currentTime = System.currentTimeMillis();
            if(bean.type==Utils.CLOUD_TYPE || bean.type==Utils.THUNDER_TYPE){ // 雷电与云数据存入 mCloudThunderBeans
                GalritiaListBean mThunderCloudBean = new GalritiaListBean();
                mThunderCloudBean.type = bean.type;
                mThunderCloudBean.beginTime = bean.beginTime;
                mThunderCloudBean.light = bean.light;
                mThunderCloudBean.endTime = bean.endTime;
                // begin and end become millisecond times so they can be compared with
                // currentTimeMillis; an item whose end is earlier than now is dropped.
                mThunderCloudBean.begin = Utils.formatStringTime(bean.beginTime);
                mThunderCloudBean.end = Utils.formatStringTime(bean.endTime);
                if(mThunderCloudBean.end >= currentTime){
                    mCloudThunderBeans.add(mThunderCloudBean);
                }
            }else if(bean.type==Utils.TIMER_TYPE||bean.type==Utils.SPS_TYPE||bean.type==Utils.LPS_TYPE){ // 自定义
                ArrayList<GalritiaListBean> tmpList = Utils.getSortList(Utils.getListBeans(bean));
                // Cleared for every timer-type row, so when several exist only the last one's
                // steps remain.
                mTimerBeans.clear();
                for(GalritiaListBean b : tmpList){
                    // Example: sorted begins 08:00, 09:00, 09:00, 10:00 at 08:30 keep 09:00 and
                    // 10:00; the second 09:00 matches the last added item and is skipped, which
                    // works only because the list is sorted.
                    if(b.begin>=currentTime){
                        b.isPassed=false;
                        if (mTimerBeans.size() == 0) {
                            mTimerBeans.add(b);
                            continue;
                        }
                        if(b.begin!=mTimerBeans.get(mTimerBeans.size()-1).begin){
                            mTimerBeans.add(b);
                        }
                    }
                }
                type = bean.type;
            }
        }
        // Sorting relies on GalritiaListBean's own ordering; the timer list is not sorted here
        // because its source was already sorted.
        Collections.sort(mCloudThunderBeans);
        // Display work goes through the handler, which also re-arms the step timer.
        mHandler.sendEmptyMessage(REFRESH_LIST_WAHT);
    }

    /**
     * Message code that triggers the channel display update.
     */
    private final static int REFRESH_LIST_WAHT = 10086;
    /**
     * Clock tick interval in milliseconds; a minute change appears within half a second.
     */
    private final static int REFRESH_DELAY = 500;

    /**
     * Bound to the looper of the thread that creates the fragment, so handleMessage runs there and
     * may set view text.
     */
    private final Handler mHandler = new Handler(){
        public void handleMessage(Message msg){
            switch(msg.what){
            case REFRESH_LIST_WAHT:
                // With no pending step the channel texts keep whatever they showed last.
                if(mTimerBeans.size()!=0){
                    GalritiaListBean passBean = mTimerBeans.get(0);
                    mBrightBlukOne.setText(Utils.getFormatChText(passBean.lightChA));
                    mBrightBlukTwo.setText(Utils.getFormatChText(passBean.lightChB));
                    mBrightBlukThree.setText(Utils.getFormatChText(passBean.lightChC));
                    mBrightBlukFour.setText(Utils.getFormatChText(passBean.lightChD));
                    mBrightBlukFive.setText(Utils.getFormatChText(passBean.lightChE));
                    mBrightBlukSix.setText(Utils.getFormatChText(passBean.lightChF));
                    // Removing first keeps a single pending wake-up even when refreshList and
                    // mTimeListRefresh both send this message. The delay is begin minus now; e.g.
                    // a step at 10:00:00 seen at 09:59:30 wakes after 30000 ms.
                    mHandler.removeCallbacks(mTimeListRefresh);
                    // handler: timing to refresh light intensity
                    mHandler.postDelayed(mTimeListRefresh, mTimerBeans.get(0).begin-System.currentTimeMillis());
                }
                break;
            }

        }
    };

    private final Runnable mTimeRefresher = new Runnable() {
        @SuppressLint("SimpleDateFormat")
        @Override
        public void run() {
            // HH:mm gives a 24-hour clock such as 14:05.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            String time = format.format(System.currentTimeMillis());
            mTimeText.setText(time);
            // Re-posts itself every tick until removeCallbacks stops it in onPause or when hidden.
            mHandler.postDelayed(this, REFRESH_DELAY);
        }
    };

    private final Runnable mTimeListRefresh = new Runnable() {
        @Override
        public void run() {
            // Drops at most one step per run, and only if its start has arrived, so an early
            // wake-up leaves the list unchanged.
            if(mTimerBeans.size()>0 && mTimerBeans.get(0).begin<=System.currentTimeMillis()){
                mTimerBeans.remove(0);
            }
            Log.i("yy", "mTimerBeans.size() = "+mTimerBeans.size());
            if(mTimerBeans.size()>0){
                // Re-arms for the new head; the message below re-arms again after cancelling this
                // post, so one wake-up stays pending.
                mHandler.removeCallbacks(mTimeListRefresh);
                mHandler.postDelayed(mTimeListRefresh, mTimerBeans.get(0).begin-System.currentTimeMillis());
            }
            // Shows the new head step's channel values, or leaves the texts unchanged when the
            // list is empty.
            mHandler.sendEmptyMessage(REFRESH_LIST_WAHT);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must exist before initView binds them; the clock and list loops start later, in
        // onResume and refreshList.
        mainView = inflater.inflate(R.layout.activity_main, container, false);
        initView();
        initEvent();
        return mainView;

    }

    /**
     * Grows by one per selector tap; modulo 3 picks both the label and the index sent to the timer
     * screen, e.g. 4 taps give 4 % 3 = 1, "LPS".
     */
    private int mScheduleModeIndex = 0;
    private String[] mScheduleModes = {"Timer","LPS","SPS"};

    private View mScheduleSelectImgLayout;

    /**
     * Binds all views once per view creation; the back arrow is hidden because this is the home
     * screen.
     */
    private void initView(){
        mScheduleText = (TextView) mainView.findViewById(R.id.galritia_home_schedule_mode);
        mScheduleText.setText(mScheduleModes[0]);
        mScheduleSelectImgLayout = mainView.findViewById(R.id.galritia_home_schedule_mode_select_layout);

        mBrightBlukOne = (TextView) mainView.findViewById(R.id.galritia_home_brightness_bulk_ch1);
        mBrightBlukTwo = (TextView) mainView.findViewById(R.id.galritia_home_brightness_bulk_ch2);
        mBrightBlukThree = (TextView) mainView.findViewById(R.id.galritia_home_brightness_bulk_ch3);
        mBrightBlukFour = (TextView) mainView.findViewById(R.id.galritia_home_brightness_bulk_ch4);
        mBrightBlukFive = (TextView) mainView.findViewById(R.id.galritia_home_brightness_bulk_ch5);
        mBrightBlukSix = (TextView) mainView.findViewById(R.id.galritia_home_brightness_bulk_ch6);
        mTimeText = (TextView) mainView.findViewById(R.id.galritia_main_time_text); // 主界面时间显示

        mBackImg = (ImageView) mainView.findViewById(R.id.galritia_header_back_img);
        mBackImg.setVisibility(View.GONE);

        mSyncTimeBtn = (Button) mainView.findViewById(R.id.galritia_main_sync_time_btn);

        mManualBtn = mainView.findViewById(R.id.galritia_main_adjustment_layout);
        mManualImg = (ImageView) mainView.findViewById(R.id.galritia_main_manual_btn_icon);
        mManualTxt = (TextView) mainView.findViewById(R.id.galritia_main_manual_btn_text);

        mTimerBtn = mainView.findViewById(R.id.galritia_main_schedule_layout);
        mTimerImg = (ImageView) mainView.findViewById(R.id.galritia_main_timer_btn_icon);
        mTimerTxt = (TextView) mainView.findViewById(R.id.galritia_main_timer_btn_text);

        mThunderBtn = mainView.findViewById(R.id.galritia_main_thunder_layout);
        mThunderImg = (ImageView) mainView.findViewById(R.id.galritia_main_thunder_btn_icon);
        mThunderTxt = (TextView) mainView.findViewById(R.id.galritia_main_thunder_btn_text);

        mCloudBtn = mainView.findViewById(R.id.galritia_main_cloud_layout);
        mCloudImg = (ImageView) mainView.findViewById(R.id.galritia_main_cloud_btn_icon);
        mCloudTxt = (TextView) mainView.findViewById(R.id.galritia_main_cloud_btn_text);

        mLightSwitch = (ImageView) mainView.findViewById(R.id.galritia_main_control_switch_img);
        mLightSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN toggles, and returning true consumes the whole gesture, so one
                // touch flips the switch once.
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    isChecked = sp.getBoolean("main_light_control", true);
                    Log.i("yy", "isChecked = " + isChecked);
                    if(isChecked){
                        // A touch within 200 ms of the last finished send is ignored, and the
                        // stored state is then written back unchanged.
                        if(System.currentTimeMillis()-time>200){
                            isChecked = false;
                            mLightSwitch.setImageResource(R.drawable.galritia_switch_off);
                            // Turning off disables time sync and cancels the schedule wake-up
                            // before sending the command to each address.
                            disableFunction();
                            for(int i=0;i<mIp.length;i++){
                                final String ip = mIp[i];
                                if (!TextUtils.isEmpty(ip)) {
                                // Each address gets its own thread so the touch handler never
                                // waits on the network; time is updated only after that send
                                // returns.
                                new Thread(){
                                    public void run(){
                                        TCP.sendTcpMsg(ip, Utils.PORT, "031100", null);
                                        time = System.currentTimeMillis();
                                    };
                                }.start();

                                }
                            }
                        }
                    }else{
                        if(System.currentTimeMillis()-time>200){
                        isChecked = true;
                        mLightSwitch.setImageResource(R.drawable.galritia_switch_on);
                        // Turning on re-enables sync and rebuilds the schedule from the database
                        // before sending.
                        enableFunction();
                        if (mIp == null) {
                            return true;
                        }
                        for(int i=0;i<mIp.length;i++){
                            final String ip = mIp[i];
                            if (!TextUtils.isEmpty(ip)) {
                                new Thread(){
                                    public void run(){
                                        TCP.sendTcpMsg(ip, Utils.PORT, "011100", null);
                                        time = System.currentTimeMillis();
                                    };
                                }.start();
                            }
                        }
                        }
                    }
                    // commit writes synchronously, so the resume and re-show checks read the new
                    // state.
                    edit.putBoolean("main_light_control", isChecked).commit();
                    isChecked = sp.getBoolean("main_light_control", true);
                    Log.i("yy", "isChecked1 = "+isChecked);
                }
                return true;
            }
        });

    }

    /**
     * All buttons except the light switch, which uses the touch listener above, go through
     * onClick.
     */
    private void initEvent(){
        mScheduleSelectImgLayout.setOnClickListener(this);
        mManualBtn.setOnClickListener(this);
        mTimerBtn.setOnClickListener(this);
        mThunderBtn.setOnClickListener(this);
        mCloudBtn.setOnClickListener(this);

        mSyncTimeBtn.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Addresses are re-read on every resume; a string without ";" becomes a one-element array,
        // which may hold null, and the switch sends skip null or empty entries.
        ipGetIntent = getActivity().getIntent().getStringExtra("ip");
        Log.i("yy", "onResume.ipGetIntent = "+ipGetIntent);
        if (ipGetIntent != null && ipGetIntent.contains(";")) {
            mIp = ipGetIntent.split(";");
        } else {
            mIp = new String[1];
            mIp[0] = ipGetIntent;
        }

        // The switch image follows the stored state; the schedule itself is not rebuilt here.
        isOpen = sp.getBoolean("main_light_control", true);
        Log.i("yy", "isOpen = "+isOpen);
        mHandler.post(mTimeRefresher); // 时间变化
        if(isOpen){
            mLightSwitch.setImageResource(R.drawable.galritia_switch_on);
        }else{
            mLightSwitch.setImageResource(R.drawable.galritia_switch_off);
        }
    }

    @Override
    public void onClick(View v) {
        // One intent is shared by all cases; only the screen-opening cases fill and start it.
        Intent intent = new Intent();
        switch (v.getId()) {
        case R.id.galritia_main_sync_time_btn:
            // Sends the current time from Utils.getTimeSecond to each address, each on its own
            // thread.
            for (int i = 0; i < mIp.length; i++) {
                final String ip = mIp[i];
                new Thread() {
                    @Override
                    public void run() {
                        TCP.sendTcpMsg(ip, Utils.PORT, "B11105", Utils.getTimeSecond());
                    }
                }.start();
            }
            break;
        case R.id.galritia_main_schedule_layout:
            intent.setClass(getActivity(), GalritiaTimeActivity.class);
            intent.putExtra("ip", ipGetIntent);
            // Same modulo as the label, so the timer screen opens in the mode currently shown.
            intent.putExtra("index", mScheduleModeIndex%3);
            startActivity(intent);
            break;

        case R.id.galritia_home_schedule_mode_select_layout:
            mScheduleModeIndex += 1;
            mScheduleText.setText(mScheduleModes[mScheduleModeIndex%3]);
            break;

        case R.id.galritia_main_adjustment_layout: // 主页“手动调节”
            intent.setClass(getActivity(), GalritiaManualActivity.class);
            intent.putExtra("ip", ipGetIntent);
            intent.putExtra("normal_mode", true);
            startActivity(intent);
            break;

        case R.id.galritia_main_thunder_layout:
            // Sets a static flag on the main activity before opening the cloud/thunder screen,
            // with mode 1 for thunder.
            GalritiaMainSystemAcitivity.isConnected = true;
            intent.setClass(getActivity(), GalritiaCloudThunderActivity.class);
            intent.putExtra("ip", ipGetIntent);
            intent.putExtra("mode", 1);
            startActivity(intent);
            break;

        case R.id.galritia_main_cloud_layout:
            // Same screen as thunder, with mode 0 selecting cloud.
            GalritiaMainSystemAcitivity.isConnected = true;
            intent.setClass(getActivity(), GalritiaCloudThunderActivity.class);
            intent.putExtra("ip", ipGetIntent);
            intent.putExtra("mode", 0);
            startActivity(intent);
            break;

        default:
            break;
        }

    }

    /**
     * The clock keeps running; only time sync and the scheduled step updates stop.
     */
    private void disableFunction(){
        mSyncTimeBtn.setEnabled(false);
        mHandler.removeCallbacks(mTimeListRefresh);
    }

    /**
     * Rebuilding the list also re-arms the step wake-up through mHandler.
     */
    private void enableFunction(){
        mSyncTimeBtn.setEnabled(true);
        refreshList();
    }

    /**
     * MULTIPLY tints the background and icon by color while the text takes it directly; enable
     * sets whether the button accepts taps.
     */
    private void setButtonColor(View view, ImageView img, TextView txt, int color, boolean enable){
        view.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        img.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        txt.setTextColor(color);
        view.setEnabled(enable);
    }

}
