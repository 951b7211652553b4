/*
 * Lets the user set six light channels (A to F) with seek bars, mirrors each level on a chart as
 * percent/100, and sends drag results over TCP to one or more addresses. onCreate picks the
 * layout, splits the "ip" extra on ";", may load stored levels, builds the views, then (unless in
 * details mode) asks the first address for current levels on a background thread. The reply
 * reaches mHandler, which parses it and refreshes the bars and chart. The shared bean holds the
 * channel levels and is written by the handler, the seek bar callbacks and the save button.
 */
package com.galritia.lightcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seltavik.lightcontroller.R;
import com.galritia.lightcontroller.data.GalritiaDataBaseBean;
import com.galritia.lightcontroller.data.GalritiaListBean;
import com.galritia.lightcontroller.database.GalritiaDatabaseOpenHelper;
import com.galritia.lightcontroller.utils.TCP;
import com.galritia.lightcontroller.utils.Utils;
import com.galritia.lightcontroller.widget.GalritiaParChartView;

public class GalritiaManualActivity extends GalritiaBaseActivity implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener{
	
	private GalritiaParChartView mChartView;
	private TextView chASeekbarNo;
	private TextView chBSeekbarNo;
	private TextView chCSeekbarNo;
	private TextView chDSeekbarNo;
	private TextView chESeekbarNo;
	private TextView chFSeekbarNo;
	private SeekBar chASeekbar;
	private SeekBar chBSeekbar;
	private SeekBar chCSeekbar;
	private SeekBar chDSeekbar;
	private SeekBar chESeekbar;
	private SeekBar chFSeekbar;
	private ImageView chaPlus;
	private ImageView chaMinus;
	private ImageView chbPlus;
	private ImageView chbMinus;
	private ImageView chcPlus;
	private ImageView chcMinus;
	private ImageView chdPlus;
	private ImageView chdMinus;
	private ImageView chePlus;
	private ImageView cheMinus;
	private ImageView chfPlus;
	private ImageView chfMinus;
	private ImageView chBCircle;
	private ImageView chCCircle;
	private ImageView chDCircle;
	private ImageView chECircle;
	private ImageView chFCircle;
	private Intent mIntent;
	/**
	 * Set from the "details_mode" extra in initViews; when true, no TCP traffic is sent and saving
	 * returns the levels to the caller instead of storing them. This is separate from
	 * "is_detail_extra", which only picks the layout and the plus/minus buttons.
	 */
	private boolean isDetails;
	private GalritiaDatabaseOpenHelper mHelper;
	private Button manualSaveBtn;
	private GalritiaListBean bean;
	private String beginTime = "";
	private boolean isNormalMode = false;
	/**
	 * Channel of the last drag (1 for A up to 6 for F), set in onStartTrackingTouch; it stays 0
	 * until the first drag.
	 */
	private int num;
	/**
	 * Seek bar progress when the last drag began, sent along with the end value.
	 */
	private int startProgress;
	/**
	 * Target addresses; it has one entry, possibly null, when the extra has no ";".
	 */
	private String[] mIp;
	
	/**
	 * Created on the activity's main thread, so handleMessage can touch views even though the TCP
	 * reply comes from a worker thread.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			String result = (String) msg.obj;
			Log.i("yy", "mHandler.result = "+result);
			// Response holds the six channel values as two-digit hex numbers
			if(!TextUtils.isEmpty(result) && result.length()>=12){
				// Each channel takes two hex digits in order A to F; e.g. "2D1E37144B19" yields
				// 45, 30, 55, 20, 75, 25.
				int lightChA = Integer.valueOf(result.substring(0, 2), 16);
				Log.i("yy", "lightChA = "+lightChA);
				int lightChB = Integer.valueOf(result.substring(2, 4), 16);
				Log.i("yy", "lightChB = "+lightChB);
				int lightChC = Integer.valueOf(result.substring(4, 6), 16);
				Log.i("yy", "lightChC = "+lightChC);
				int lightChD = Integer.valueOf(result.substring(6, 8), 16);
				Log.i("yy", "lightChD = "+lightChD);
				int lightChE = Integer.valueOf(result.substring(8, 10), 16);
				Log.i("yy", "lightChE = "+lightChE);
				int lightChF = Integer.valueOf(result.substring(10, 12), 16);
				Log.i("yy", "lightChF = "+lightChF);
				// A fresh bean replaces any earlier one; only beginTime is carried over.
				bean = new GalritiaListBean();
				bean.beginTime = beginTime;
				bean.lightChA = lightChA;
				bean.lightChB = lightChB;
				bean.lightChC = lightChC;
				bean.lightChD = lightChD;
				bean.lightChE = lightChE;
				bean.lightChF = lightChF;
				setChartView();
			}
			
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIntent = getIntent();
		// A true "is_detail_extra" picks the detail layout, which also holds the plus/minus
		// buttons wired later in initParChartControl.
		if(mIntent!=null && mIntent.getBooleanExtra("is_detail_extra", false)){
			setContentView(R.layout.galritia_detail_manual_layout);
		}else{
			setContentView(R.layout.galritia_manual_layout);
		}
		String ip = mIntent.getStringExtra("ip");
		if(ip!= null && ip.contains(";")){
			mIp = ip.split(";");
		}else{
			mIp = new String[1];
			mIp[0] = ip;
		}
		mHelper = new GalritiaDatabaseOpenHelper(this);
		// In normal mode the stored manual levels override the levels of any bean passed in, while
		// its beginTime is kept.
		isNormalMode = mIntent.getBooleanExtra("normal_mode", false);
		bean = (GalritiaListBean) mIntent.getSerializableExtra("details_data");
		if(bean!=null){
			beginTime = bean.beginTime;
			Log.i("yy", "beginTime = "+bean.beginTime);
		}
		if(isNormalMode){
			initData();
		}
		// initViews must run before the check below because it sets isDetails.
		initViews();
		// Only the first address is queried for the current levels.
		final String getManualIp = mIp[0];
		if(!isDetails){
			new Thread(){
				public void run() {
					TCP.sendGetManualTcpMsgResponse(GalritiaManualActivity.this, getManualIp, Utils.PORT, 
							"B11111", null, mHandler);
				};
			}.start();
		}
		
	}
	
	/**
	 * Copies the current seek bar positions into bean, creating one if needed, so the saved levels
	 * match what is on screen.
	 */
	private void setSaveBean(){
		if(bean == null){
			bean = new GalritiaListBean();
		}
		bean.lightChA = chASeekbar.getProgress();
		bean.lightChB = chBSeekbar.getProgress();
		bean.lightChC = chCSeekbar.getProgress();
		bean.lightChD = chDSeekbar.getProgress();
		bean.lightChE = chESeekbar.getProgress();
		bean.lightChF = chFSeekbar.getProgress();
	}
	
	private void initViews(){
		initParChartControl();
		TextView headText = (TextView)findViewById(R.id.galritia_header_txt);
		headText.setText(R.string.galritia_light_control_manual_text);
		// The title and the save button text both follow this flag.
		isDetails = mIntent.getBooleanExtra("details_mode", false);
		if(isDetails){
			headText.setText(R.string.galritia_time_lps_sps_details_head_text);
		}else{
			headText.setText(R.string.galritia_light_control_manual_text);
		}
		findViewById(R.id.galritia_header_back_img).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		manualSaveBtn = (Button)findViewById(R.id.galritia_manual_save_btn);
		if(isDetails){
			manualSaveBtn.setText(R.string.galritia_time_lps_sps_details_save_btn_text);
		}else{
			manualSaveBtn.setText(R.string.galritia_manual_save_btn);
		}
		manualSaveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				setSaveBean();
				if(isDetails){
					Intent intent = new Intent();
					Log.i("yy", "saveBeginTime = "+bean.beginTime);
					intent.putExtra("details_data", bean);
					// The position is passed back unchanged (-1 if the caller gave none) so the
					// caller can tell which entry to replace.
					intent.putExtra("details_position", mIntent.getIntExtra("details_position", -1));
					setResult(RESULT_OK, intent);
				}else{
					// Outside details mode the levels are stored under MANUAL_TYPE, the same key
					// initData reads on a later normal-mode start.
					Utils.saveMunualData(bean, mHelper, Utils.MANUAL_TYPE);
				}
				finish();
			}
		});
		
	}
	
	/**
	 * Expects the stored chLight as six ";"-separated integers in A to F order, e.g.
	 * "45;30;55;20;75;25"; with no stored row the bean is left as it was.
	 */
	private void initData(){
		GalritiaDataBaseBean dataBean = (GalritiaDataBaseBean) mHelper.getData(Utils.MANUAL_TYPE);
		if(dataBean != null){
			if(bean == null){
				bean = new GalritiaListBean();
			}
			String[] lights = dataBean.chLight.split(";");
			if(lights != null){
				bean.lightChA = Integer.parseInt(lights[0]);
				bean.lightChB = Integer.parseInt(lights[1]);
				bean.lightChC = Integer.parseInt(lights[2]);
				bean.lightChD = Integer.parseInt(lights[3]);
				bean.lightChE = Integer.parseInt(lights[4]);
				bean.lightChF = Integer.parseInt(lights[5]);
			}
		}
	}
	
	
	private void initParChartControl () {
		mChartView =(GalritiaParChartView)findViewById(R.id.galritia_manual_par_chart);
		// Axis labels handed to the chart, one array per side.
		String[] rightInfo = {"380", "480", "580", "680", "780"};
		String[] leftInfo  = {"", "0.2", "0.4","0.6", "0.8", "1.0", "1.2"};
		mChartView.setInfo(rightInfo, leftInfo);
		chASeekbar =(SeekBar)findViewById(R.id.galritia_manual_control_chanel_a_seekbar);
		chBSeekbar =(SeekBar)findViewById(R.id.galritia_manual_control_chanel_b_seekbar);
		chCSeekbar =(SeekBar)findViewById(R.id.galritia_manual_control_chanel_c_seekbar);
		chDSeekbar =(SeekBar)findViewById(R.id.galritia_manual_control_chanel_d_seekbar);
		chESeekbar =(SeekBar)findViewById(R.id.galritia_manual_control_chanel_e_seekbar);
		chFSeekbar =(SeekBar)findViewById(R.id.galritia_manual_control_chanel_f_seekbar);
		chASeekbarNo = (TextView)findViewById(R.id.galritia_manual_control_chanel_a_seekbar_number);
		chBSeekbarNo = (TextView)findViewById(R.id.galritia_manual_control_chanel_b_seekbar_number);
		chCSeekbarNo = (TextView)findViewById(R.id.galritia_manual_control_chanel_c_seekbar_number);
		chDSeekbarNo = (TextView)findViewById(R.id.galritia_manual_control_chanel_d_seekbar_number);
		chESeekbarNo = (TextView)findViewById(R.id.galritia_manual_control_chanel_e_seekbar_number);
		chFSeekbarNo = (TextView)findViewById(R.id.galritia_manual_control_chanel_f_seekbar_number);
		// Listeners are attached only after this, so filling the bars here does not fire
		// onProgressChanged.
		if(bean !=null){
			setChartView();
		}else{
			// With no bean the bars start at 45, 30, 55, 20, 75 and 25, and the chart gets each
			// value divided by 100.
			chASeekbar.setProgress(45);
			mChartView.setLightAProgress(0.45f);
			chBSeekbar.setProgress(30);
			mChartView.setLightBProgress(0.3f);
			chCSeekbar.setProgress(55);
			mChartView.setLightCProgress(0.55f);
			chDSeekbar.setProgress(20);
			mChartView.setLightDProgress(0.2f);
			chESeekbar.setProgress(75);
			mChartView.setLightEProgress(0.75f);
			chFSeekbar.setProgress(25);
			mChartView.setLightFProgress(0.25f);
			chASeekbarNo.setText(45+"%");
			chBSeekbarNo.setText(30+"%");
			chCSeekbarNo.setText(55+"%");
			chDSeekbarNo.setText(20+"%");
			chESeekbarNo.setText(75+"%");
			chFSeekbarNo.setText(25+"%");
		}
		chASeekbar.setOnSeekBarChangeListener(this);
		chBSeekbar.setOnSeekBarChangeListener(this);
		chCSeekbar.setOnSeekBarChangeListener(this);
		chDSeekbar.setOnSeekBarChangeListener(this);
		chESeekbar.setOnSeekBarChangeListener(this);
		chFSeekbar.setOnSeekBarChangeListener(this);
		// The plus/minus buttons are looked up only for the detail layout.
		if(mIntent != null && mIntent.getBooleanExtra("is_detail_extra", false)){
			chaPlus = (ImageView)findViewById(R.id.cha_plus);
			chaMinus = (ImageView)findViewById(R.id.cha_minus);
			chbPlus = (ImageView)findViewById(R.id.chb_plus);
			chbMinus = (ImageView)findViewById(R.id.chb_minus);
			chcPlus = (ImageView)findViewById(R.id.chc_plus);
			chcMinus = (ImageView)findViewById(R.id.chc_minus);
			chdPlus = (ImageView)findViewById(R.id.chd_plus);
			chdMinus = (ImageView)findViewById(R.id.chd_minus);
			chePlus = (ImageView)findViewById(R.id.che_plus);
			cheMinus = (ImageView)findViewById(R.id.che_minus);
			chfPlus = (ImageView)findViewById(R.id.chf_plus);
			chfMinus = (ImageView)findViewById(R.id.chf_minus);
			chaPlus.setOnClickListener(this);
			chaMinus.setOnClickListener(this);
			chbPlus.setOnClickListener(this);
			chbMinus.setOnClickListener(this);
			chcPlus.setOnClickListener(this);
			chcMinus.setOnClickListener(this);
			chdPlus.setOnClickListener(this);
			chdMinus.setOnClickListener(this);
			chePlus.setOnClickListener(this);
			cheMinus.setOnClickListener(this);
			chfPlus.setOnClickListener(this);
			chfMinus.setOnClickListener(this);
		}
	}
	
	/**
	 * Pushes bean's six levels to the bars, the chart (as a fraction, e.g. 45 becomes 0.45) and
	 * the percent labels. Once listeners are attached, each setProgress also fires
	 * onProgressChanged, which writes the same value back into bean.
	 */
	private void setChartView(){
		chASeekbar.setProgress(bean.lightChA);
		mChartView.setLightAProgress(bean.lightChA / 100.0f);
		chBSeekbar.setProgress(bean.lightChB);
		mChartView.setLightBProgress(bean.lightChB / 100.0f);
		chCSeekbar.setProgress(bean.lightChC);
		mChartView.setLightCProgress(bean.lightChC / 100.0f);
		chDSeekbar.setProgress(bean.lightChD);
		mChartView.setLightDProgress(bean.lightChD / 100.0f);
		chESeekbar.setProgress(bean.lightChE);
		mChartView.setLightEProgress(bean.lightChE / 100.0f);
		chFSeekbar.setProgress(bean.lightChF);
		mChartView.setLightFProgress(bean.lightChF / 100.0f);
		chASeekbarNo.setText(bean.lightChA+"%");
		chBSeekbarNo.setText(bean.lightChB+"%");
		chCSeekbarNo.setText(bean.lightChC+"%");
		chDSeekbarNo.setText(bean.lightChD+"%");
		chESeekbarNo.setText(bean.lightChE+"%");
		chFSeekbarNo.setText(bean.lightChF+"%");
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress is taken as a percentage; e.g. 30 becomes 0.3 for the chart.
		float mProgress = (float)progress / 100;
		Log.i("yy", "onProgressChanged.mProgress = "+mProgress);
		switch (seekBar.getId()) {
		case R.id.galritia_manual_control_chanel_a_seekbar:
			mChartView.setLightAProgress(mProgress);
			chASeekbarNo.setText(progress+"%");
			// Any later bar change creates the bean if none exists, so saving always has an object
			// to fill.
			if(bean == null){
				bean = new GalritiaListBean();
			}
			bean.lightChA = progress;
			break;
		case R.id.galritia_manual_control_chanel_b_seekbar:
			mChartView.setLightBProgress(mProgress);
			chBSeekbarNo.setText(progress+"%");
			if(bean == null){
				bean = new GalritiaListBean();
			}
			bean.lightChB = progress;
			break;
		case R.id.galritia_manual_control_chanel_c_seekbar:
			mChartView.setLightCProgress(mProgress);
			chCSeekbarNo.setText(progress+"%");
			if(bean == null){
				bean = new GalritiaListBean();
			}
			bean.lightChC = progress;
			break;
		case R.id.galritia_manual_control_chanel_d_seekbar:
			mChartView.setLightDProgress(mProgress);
			chDSeekbarNo.setText(progress+"%");
			if(bean == null){
				bean = new GalritiaListBean();
			}
			bean.lightChD = progress;
			break;
		case R.id.galritia_manual_control_chanel_e_seekbar:
			mChartView.setLightEProgress(mProgress);
			chESeekbarNo.setText(progress+"%");
			if(bean == null){
				bean = new GalritiaListBean();
			}
			bean.lightChE = progress;
			break;
		case R.id.galritia_manual_control_chanel_f_seekbar:
			mChartView.setLightFProgress(mProgress);
			chFSeekbarNo.setText(progress+"%");
			if(bean == null){
				bean = new GalritiaListBean();
			}
			bean.lightChF = progress;
			break;
		default:
			break;
		}
		// Redraws the chart once, after whichever channel changed.
		mChartView.invalidate();		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Records which channel is being dragged; an unknown id leaves num at its previous value.
		switch (seekBar.getId()) {
		case R.id.galritia_manual_control_chanel_a_seekbar:
			num = 1;
			break;
		case R.id.galritia_manual_control_chanel_b_seekbar:
			num = 2;
			break;
		case R.id.galritia_manual_control_chanel_c_seekbar:
			num = 3;
			break;
		case R.id.galritia_manual_control_chanel_d_seekbar:
			num = 4;
			break;
		case R.id.galritia_manual_control_chanel_e_seekbar:
			num = 5;
			break;
		case R.id.galritia_manual_control_chanel_f_seekbar:
			num = 6;
			break;
		default:
			break;
		}
		startProgress = seekBar.getProgress();
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seek) {
		// Only drags send anything; plus/minus clicks and setChartView move the bars without touch
		// tracking, so they send no TCP message.
		if(!isDetails){
			// Built here, before another drag can change num and startProgress.
			final String sendMsg = Utils.getManualTCPMsg(num, startProgress, seek.getProgress(), 1);
			// One thread per address, so each send runs on its own thread.
			for(int i=0;i<mIp.length;i++){
				final String ip = mIp[i];
				new Thread(){
					public void run() {
						TCP.sendTcpMsg(ip, Utils.PORT, "B11101", sendMsg);
					};
				}.start();
			}
			
		}		
	}
	
	@Override
	protected void onDestroy() {
		// On leaving outside details mode, every address gets a final message built from the last
		// drag's channel and start value, with 0 and 5 as the last two arguments.
		if(!isDetails){
			for(int i=0;i<mIp.length;i++){
				final String ip = mIp[i];
			new Thread(){
				public void run() {
					// num and startProgress are read when the thread runs, after the activity has
					// begun tearing down.
					String sendMsg = Utils.getManualTCPMsg(num, startProgress, 0, 5);
					TCP.sendTcpMsg(ip, Utils.PORT, "B11101", sendMsg);
				};
			}.start();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int mProgress;
		// Each plus or minus moves its bar by one, kept within 0 to 100; setProgress then fires
		// onProgressChanged, which updates the chart, label and bean.
		switch (v.getId()) {
		case R.id.cha_plus:
			mProgress = chASeekbar.getProgress();
			if(mProgress<100){
				chASeekbar.setProgress(mProgress+1);
			}
			break;
		case R.id.cha_minus:
			mProgress = chASeekbar.getProgress();
			if(mProgress>0){
				chASeekbar.setProgress(mProgress-1);
			}
			break;
		case R.id.chb_plus:
			mProgress = chBSeekbar.getProgress();
			if(mProgress<100){
				chBSeekbar.setProgress(mProgress+1);
			}
			break;
		case R.id.chb_minus:
			mProgress = chBSeekbar.getProgress();
			if(mProgress>0){
				chBSeekbar.setProgress(mProgress-1);
			}
			break;	

		case R.id.chc_plus:
			mProgress = chCSeekbar.getProgress();
			if(mProgress<100){
				chCSeekbar.setProgress(mProgress+1);
			}
			break;

		case R.id.chc_minus:
			mProgress = chCSeekbar.getProgress();
			if(mProgress>0){
				chCSeekbar.setProgress(mProgress-1);
			}
			break;

		case R.id.chd_plus:
			mProgress = chDSeekbar.getProgress();
			if(mProgress<100){
				chDSeekbar.setProgress(mProgress+1);
			}
			break;
		case R.id.chd_minus:
			mProgress = chDSeekbar.getProgress();
			if(mProgress>0){
				chDSeekbar.setProgress(mProgress-1);
			}
			break;
		case R.id.che_plus:
			mProgress = chESeekbar.getProgress();
			if(mProgress<100){
				chESeekbar.setProgress(mProgress+1);
			}
			break;
		case R.id.che_minus:
			mProgress = chESeekbar.getProgress();
			if(mProgress>0){
				chESeekbar.setProgress(mProgress-1);
			}
			break;
		case R.id.chf_plus:
			mProgress = chFSeekbar.getProgress();
			if(mProgress<100){
				chFSeekbar.setProgress(mProgress+1);
			}
			break;
		case R.id.chf_minus:
			mProgress = chFSeekbar.getProgress();
			if(mProgress>0){
				chFSeekbar.setProgress(mProgress-1);
			}
			break;
		}
		
	}
	
}
