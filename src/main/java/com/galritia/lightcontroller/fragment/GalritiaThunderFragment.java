/*
 * Controls a thunder light effect for one or more devices: the user sets a start time, an end time
 * and a brightness, and two switches choose "run now" and "auto" modes, both kept in the
 * "main_shared" preferences. Each change becomes a GalritiaListBean snapshot of the screen. Some
 * paths also store that snapshot as a Utils.THUNDER_TYPE record through
 * GalritiaDatabaseOpenHelper. The snapshot is sent over TCP on a new thread for each address given
 * by setIp, with a two-character code such as "00", "01", "03" or "04". In auto mode, a range that
 * overlaps the stored Utils.CLOUD_TYPE record needs the user's confirmation before that record is
 * deleted and the new one saved. Handlers re-read both flags from preferences rather than trusting
 * fields, and refreshData restores the screen from the stored record on each resume.
 */
package com.galritia.lightcontroller.fragment;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seltavik.lightcontroller.R;
import com.galritia.lightcontroller.GalritiaCloudThunderActivity;
import com.galritia.lightcontroller.GalritiaMainSystemAcitivity;
import com.galritia.lightcontroller.GalritiaManualActivity;
import com.galritia.lightcontroller.GalritiaTimeActivity;
import com.galritia.lightcontroller.GalritiaWifiActivity;
import com.galritia.lightcontroller.data.GalritiaDataBaseBean;
import com.galritia.lightcontroller.data.GalritiaListBean;
import com.galritia.lightcontroller.database.GalritiaDatabaseOpenHelper;
import com.galritia.lightcontroller.utils.TCP;
import com.galritia.lightcontroller.utils.Utils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Registers itself as the click listener for the time pickers, the cloud and timer buttons and the
 * run button, so one switch statement in onClick routes all of them by view id.
 */
public class GalritiaThunderFragment extends Fragment implements OnClickListener{

	private ImageView mManualImg;
	private TextView mManualTxt;
	private ImageView mTimerImg;
	private TextView mTimerTxt;
	private ImageView mCloudImg;
	private TextView mCloudTxt;
	/**
	 * Opened in onCreate and used to read, insert and delete the stored thunder and cloud records.
	 */
	private GalritiaDatabaseOpenHelper mHelper;

	/**
	 * The "ip" extra of the host activity's intent, passed on unchanged when leaving for the
	 * manual or timer screens.
	 */
	private String ipGetIntent;
	private TextView fromTimeText;
	private TextView seekbarData;
	private TextView toTimeText;
	private Button runBtn;
	private SeekBar thunderSeekbar;
	private ImageView timeSwitch, autoSwitch;
	/**
	 * isAuto and isNow mirror the "is_auto" and "is_now" preferences; each handler reloads them
	 * from sp before deciding, so the preferences, not these fields, are the source of truth.
	 */
	private boolean isFirst=true,isAuto,isNow;
	/**
	 * Holds the code read by the send threads started from the seek bar and time picker; it is
	 * assigned "01" before those threads start.
	 */
	private String type="";
	private int startProgress=0,mode;
	private ImageView bgCloudImg, thunderImg;
	/**
	 * Target addresses; every send loop iterates this array, so setIp must supply it before any
	 * handler or lifecycle callback below sends.
	 */
	private String[] mIp;
	private SharedPreferences sp;
	private View mOperationCircleView, mOpCirLineView,mFromView,mToView,mTimerBtn,mCloudBtn;
	private Editor edit;
	/**
	 * Runs before onCreateView, so the helper, preferences and intent extra are ready when the
	 * views are wired and refreshData first runs.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelper = new GalritiaDatabaseOpenHelper(getActivity());
		// May be null when the host activity was started without an "ip" extra; it is only
		// forwarded, never parsed here.
		ipGetIntent = getActivity().getIntent().getStringExtra("ip");
		sp=getActivity().getSharedPreferences("main_shared", Context.MODE_PRIVATE);
		// One editor is kept for the fragment's life; every flag change goes through it with
		// commit(), which updates the stored values before returning, so the getBoolean calls that
		// follow see the new value.
		edit=sp.edit();
		isAuto=sp.getBoolean("is_auto", false);
		isNow=sp.getBoolean("is_now", false);
		
	}
	/**
	 * Stores the reference as given; a later change to the caller's array is seen by the send
	 * loops.
	 */
	public void setIp(String[] ip){
		mIp=ip;
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Leaving the screen while auto mode is on sends code "03" to each device with the current
		// on-screen settings. The preference is read, as the switch may have changed it.
		if(hidden) {
			if(sp.getBoolean("is_auto", false)){
				// The snapshot is taken on the calling thread before any worker starts, so the
				// worker threads send fixed values and never read the views.
				final GalritiaListBean bean = getBeanFromUi();
				for (int i = 0; i < mIp.length ; i++) {
					final String ip = mIp[i];
					new Thread(){
						public void run() {
							String sendMsg = Utils.getThunderCloudTCPMsg(bean,"03");
							TCP.sendTcpMsg(ip,Utils.PORT,"B11102",sendMsg);
						};
					}.start();
				}
				
			}
		}
		// Runs after the sends are started; the threads keep running whatever the fragment does
		// next.
		super.onHiddenChanged(hidden);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false; the fragment framework adds the returned view to the
		// container.
		final View thunderView=inflater.inflate(R.layout.galritia_fragment_thunder_cloud, container, false);
		((TextView)thunderView.findViewById(R.id.galritia_header_txt)).setText(R.string.galritia_light_control_thunder_text);
		((TextView)thunderView.findViewById(R.id.galritia_cloud_brightness_title)).setText(R.string.galritia_thunder_brightness);
		thunderView.findViewById(R.id.galritia_header_back_img).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing the host activity also takes this fragment through onDestroy, which
				// may send code "03" in auto mode.
				getActivity().finish();
			}
		});
		
		thunderImg=(ImageView) thunderView.findViewById(R.id.galritia_cloud_thunder_head_img);
		thunderImg.setImageResource(R.drawable.galritia_cloud_thunder_head_img_thunder);
		
		// The operation circle, its line and the cloud background belong to the shared
		// thunder/cloud layout and are hidden on this screen.
		mOperationCircleView = thunderView.findViewById(R.id.galritia_cloud_operation_circle_layout);
		mOperationCircleView.setVisibility(View.GONE);
		mOpCirLineView = thunderView.findViewById(R.id.galritia_cloud_operation_line);
		mOpCirLineView.setVisibility(View.GONE);

		mFromView= thunderView.findViewById(R.id.galritia_cloud_thunder_control_timerpicker_from_layout);
		mToView= thunderView.findViewById(R.id.galritia_cloud_thunder_control_timerpicker_to_layout);
		mTimerBtn =  thunderView.findViewById(R.id.galritia_main_timer_btn_layout);
		mCloudBtn =  thunderView.findViewById(R.id.galritia_main_cloud_btn_layout);
	
		thunderSeekbar=(SeekBar) thunderView.findViewById(R.id.galritia_cloud_thunder_control_seekbar);
		// Hides the time-control seek bar row of the shared layout; only the brightness seek bar
		// is used here.
		thunderView.findViewById(R.id.galritia_cloud_thunder_time_control_seekbar_layout).setVisibility(View.GONE);
		seekbarData=(TextView) thunderView.findViewById(R.id.galritia_cloud_thunder_control_text);
		
		timeSwitch=(ImageView) thunderView.findViewById(R.id.galritia_cloud_thunder_runNow_switch_img);
		autoSwitch=(ImageView) thunderView.findViewById(R.id.galritia_cloud_thunder_runAuto_switch_img);
		bgCloudImg=(ImageView) thunderView.findViewById(R.id.yinsun_cloud_bg_img);
		bgCloudImg.setVisibility(View.GONE);
		// Default range is now to ten minutes later, as HH:mm; for example at 23:55 the fields
		// show 23:55 and 00:05, because the format drops the date. refreshData overwrites both
		// when a stored record exists.
		long time=System.currentTimeMillis();
        SimpleDateFormat format=new SimpleDateFormat("HH:mm");  
        Date now=new Date(time);
        String fromTime=format.format(now);
        Date later=new Date(time+10*60*1000);
        String toTime=format.format(later);
     	toTimeText = (TextView) thunderView.findViewById(R.id.galritia_cloud_thunder_control_timer_text_to);
     	toTimeText.setText(toTime);
     	fromTimeText = (TextView) thunderView.findViewById(R.id.galritia_cloud_thunder_control_timer_text_from);
     	fromTimeText.setText(fromTime);
     	runBtn = (Button) thunderView.findViewById(R.id.galritia_cloud_thunder_control_run_btn);
     	// Tints the run button's background by multiplying it with an opaque light blue.
     	runBtn.getBackground().setColorFilter(0xff55c1e7, PorterDuff.Mode.MULTIPLY);
     	// Listeners are wired before the view is returned, so they exist by the time onResume
     	// calls refreshData.
     	initEvent();
		return thunderView;
	}

	@Override
	public void onResume() {
		// Reloading on each resume lets the switches and fields follow changes to the preferences
		// or the stored record made while the screen was away.
		refreshData();
		super.onResume();
	}
	private void initEvent(){
		
		mFromView.setOnClickListener(this);
		mToView.setOnClickListener(this);
		mTimerBtn.setOnClickListener(this);
		mCloudBtn.setOnClickListener(this );
		runBtn.setOnClickListener(this);
		
		// A touch listener rather than a click listener: only ACTION_DOWN acts, and returning true
		// consumes the whole gesture, so each press toggles exactly once.
		timeSwitch.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					// Snapshot taken before the flags change, so its isStartNow holds the state
					// from before this toggle.
					final GalritiaListBean bean = getBeanFromUi();
					isAuto=sp.getBoolean("is_auto", false);
					isNow=sp.getBoolean("is_now", false);
					
					
					// Turning "run now" off removes the stored thunder record, if any, and sends
					// code "03" to each address with the current settings.
					if (isNow) {
						timeSwitch.setImageResource(R.drawable.galritia_switch_off);
						edit.putBoolean("is_now", false).commit();
						// getData returns null when no record of this type exists; the null check
						// keeps deleteData from being called without one.
						GalritiaDataBaseBean databean = (GalritiaDataBaseBean) mHelper.getData(Utils.THUNDER_TYPE);
						if(databean!=null){
							mHelper.deleteData(databean);
						}
						Log.i("yy", "delete end");
						for (int i = 0; i < mIp.length; i++) {
							final String ip = mIp[i];
							new Thread(){
								public void run() {
									String sendMsg = Utils.getThunderCloudTCPMsg(bean,"03");
									TCP.sendTcpMsg(ip,Utils.PORT,"B11102",sendMsg);
								};
							}.start();
						}
					} else {
						// Turning "run now" on stores the current settings as a new type-2 record,
						// with the flags as they now stand, and sends code "01".
						timeSwitch.setImageResource(R.drawable.galritia_switch_on);
						// Committed before the record is built, so dataBaseBean.isStratNow below
						// reads true.
						edit.putBoolean("is_now", true).commit();
						GalritiaDataBaseBean dataBaseBean=new GalritiaDataBaseBean();
						dataBaseBean.light=bean.light;
						dataBaseBean.beginTime=bean.beginTime;
						dataBaseBean.endTime=bean.endTime;
						dataBaseBean.isStratAuto = sp.getBoolean("is_auto", false);
						dataBaseBean.isStratNow = sp.getBoolean("is_now", false);
						dataBaseBean.type=Utils.THUNDER_TYPE;
						mHelper.insertData(dataBaseBean);
						for(int i=0;i<mIp.length;i++){
							final String ip = mIp[i];
							new Thread(){
								public void run() {
									String sendMsg = Utils.getThunderCloudTCPMsg(bean,"01");
									TCP.sendTcpMsg(ip,Utils.PORT,"B11102",sendMsg);
								};
							}.start();
						}
					}
				}
				// Consumes every event, including non-down ones, so the image view gets no default
				// touch handling.
				return true;
			}
		});
		
		// Toggles auto mode; turning it on may save at once, ask about an overlap with the cloud
		// record, or, on refusal, leave auto mode off again.
		autoSwitch.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					isAuto=sp.getBoolean("is_auto", false);
					isNow=sp.getBoolean("is_now", false);
					Log.i("yy", "isAuto = "+ isAuto);
					// Turning auto on: the flag is committed first so that saveData stores
					// isStratAuto as true.
					if(!isAuto){
						// Overlap is checked against the cloud's record, not the thunder one.
						final GalritiaDataBaseBean databean = (GalritiaDataBaseBean) mHelper.getData(Utils.CLOUD_TYPE);
						Log.i("yy", "bean = "+ databean);
							autoSwitch.setImageResource(R.drawable.galritia_switch_on);
							edit.putBoolean("is_auto", true).commit();
							if (databean!=null) {
								GalritiaListBean thunderBean = Utils.getThunderCloudBean(databean);
								float begin=Utils.getBeanTime(thunderBean.beginTime);
								float end=Utils.getBeanTime(thunderBean.endTime);
								float currBegin=Utils.getBeanTime(fromTimeText.getText().toString());
								float currEnd=Utils.getBeanTime(toTimeText.getText().toString());
								Log.i("yy", "thunderBean.beginTime ="+ thunderBean.beginTime);
								Log.i("yy", "begin ="+ begin);
								Log.i("yy", "thunderBean.endTime ="+ thunderBean.endTime);
								Log.i("yy", "end ="+ end);
								Log.i("yy", "currBegin ="+ currBegin);
								Log.i("yy", "currEnd ="+ currEnd);
								// Ranges are apart when the new one starts after the stored end or
								// ends before the stored begin. For example, with stored values 8
								// and 9 and new values 9.5 and 10, 9.5 > 9 holds and saveData runs
								// at once; with new values 8.5 and 9.5 neither test holds and the
								// dialog is shown.
								if (currBegin>end||currEnd<begin) {
									saveData();
								}else {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(R.string.galritia_dialog_title);
									builder.setMessage(R.string.galritia_dialog_content_replace_time_thunder);
									builder.setPositiveButton(R.string.galritia_dialog_btn_positive,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													// Confirming deletes the cloud record before saving,
													// so at most one of the two overlapping schedules
													// stays stored.
													mHelper.deleteData(databean);
													saveData();
													dialog.dismiss();
												}
											});
									builder.setNegativeButton(R.string.galritia_dialog_btn_negtive,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													// Refusing undoes the earlier switch-on, both in the
													// image and the preference; nothing is stored or
													// sent.
													autoSwitch.setImageResource(R.drawable.galritia_switch_off);
													edit.putBoolean("is_auto", false).commit();
													dialog.dismiss();
												}
											});
									builder.create().show();
								}
							}else {
								Log.i("yy", "savedata");
								saveData();
							}
					}else{
						// Turning auto off deletes the stored thunder record, if any, and sends
						// code "04" with the current settings.
						autoSwitch.setImageResource(R.drawable.galritia_switch_off);
						edit.putBoolean("is_auto", false).commit();
						GalritiaDataBaseBean databean = (GalritiaDataBaseBean) mHelper.getData(Utils.THUNDER_TYPE);
						final GalritiaListBean offBean = getBeanFromUi();
						if(databean!=null){
							mHelper.deleteData(databean);
							Log.i("yy", "delete end");
						}
						for (int i = 0; i < mIp.length; i++) {
							final String ip = mIp[i];
							new Thread(){
								public void run() {
									String sendMsg = Utils.getThunderCloudTCPMsg(offBean,"04");
									TCP.sendTcpMsg(ip,Utils.PORT,"B11102",sendMsg);
								};
							}.start();
						}
					}
				}
				return true;
			}
		});
		
		
		thunderSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Releasing the seek bar in auto mode runs the same overlap check as the auto
				// switch; declining here only closes the dialog, and auto mode stays on without a
				// new record.
				if(sp.getBoolean("is_auto", false)){
					final GalritiaDataBaseBean databean = (GalritiaDataBaseBean) mHelper.getData(Utils.CLOUD_TYPE);
					if (databean!=null) {
						GalritiaListBean thunderBean = Utils.getThunderCloudBean(databean);
						float begin=Utils.getBeanTime(thunderBean.beginTime);
						float end=Utils.getBeanTime(thunderBean.endTime);
						float currBegin=Utils.getBeanTime(fromTimeText.getText().toString());
						float currEnd=Utils.getBeanTime(toTimeText.getText().toString());
						if (currBegin>end||currEnd<begin) {
							saveData();
						}else{
							Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.galritia_dialog_title);
							builder.setMessage(R.string.galritia_dialog_content_replace_time_thunder);
							builder.setPositiveButton(R.string.galritia_dialog_btn_positive, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									mHelper.deleteData(databean);
									saveData();
									dialog.dismiss();
								}
							});
							builder.setNegativeButton(R.string.galritia_dialog_btn_negtive, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.create().show();
						}
					}else {
						saveData();
					}
				}else{
					// Outside auto mode the new brightness is sent only when "run now" is on, with
					// code "01", and nothing is stored; with both flags off the change stays on
					// screen only.
					if(sp.getBoolean("is_now", false)){
						type = "01";
						if (!TextUtils.isEmpty(type)) {
							final GalritiaListBean bean = getBeanFromUi();
							for (int i = 0 ; i < mIp.length ; i++) {
								final String ip = mIp[i];
								new Thread(){
									public void run() {
										String sendMsg = Utils.getThunderCloudTCPMsg(bean,type);
										TCP.sendTcpMsg(ip,Utils.PORT,"B11102",sendMsg);
									};
								}.start();
							}
						}
					}

				}
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seek) {
				// Records the value at the start of a drag in startProgress; the other handlers
				// read the current value with getProgress instead.
				startProgress = seek.getProgress();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Called for drags and for setProgress in refreshData, so the label always matches
				// the bar, for example "35%".
				seekbarData.setText(progress+"%");
			}
		});
		
	}
	private void refreshData(){
		// The stored thunder record, when present, decides the brightness and both times shown;
		// the switch images come only from the preferences.
		GalritiaDataBaseBean bean=(GalritiaDataBaseBean) mHelper.getData(Utils.THUNDER_TYPE);
		isAuto=sp.getBoolean("is_auto", false);
		isNow=sp.getBoolean("is_now", false);
		Log.i("yy", "isAuto = "+ isAuto);
		Log.i("yy", "isNow = "+ isNow);
		if (isAuto) {
			autoSwitch.setImageResource(R.drawable.galritia_switch_on);
		}else {
			autoSwitch.setImageResource(R.drawable.galritia_switch_off);
		}
		if (isNow) {
			timeSwitch.setImageResource(R.drawable.galritia_switch_on);
		}else {
			timeSwitch.setImageResource(R.drawable.galritia_switch_off);
		}
		if(bean!=null){
			// Restores values saved by saveData or the switch handlers; because setProgress fires
			// onProgressChanged, the percentage label is updated too.
			thunderSeekbar.setProgress(bean.light);
			fromTimeText.setText(bean.beginTime);
			toTimeText.setText(bean.endTime);
			if(!bean.isStratAuto)
				isFirst=false;
		}else{
			isFirst=false;
			// With no stored record the times keep the now-to-ten-minutes default and brightness
			// starts at 35.
			thunderSeekbar.setProgress(35);
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.galritia_main_wifi_btn_layout:
			Intent wifi = new Intent(getActivity(), GalritiaWifiActivity.class);
			startActivity(wifi);
			getActivity().finish();
			break;
		case R.id.galritia_main_home_btn_layout:
			Intent home = new Intent(getActivity(), GalritiaMainSystemAcitivity.class);
			// The static isConnected flag on the main activity is cleared before switching to it,
			// and the extra "mode" picks 0 for home and 1 for settings.
			GalritiaMainSystemAcitivity.isConnected=false;
			home.putExtra("mode", 0);
			getActivity().startActivity(home);
			getActivity().finish();
			
			 break;
		case R.id.galritia_main_setting_btn_layout:
			Intent system = new Intent(getActivity(), GalritiaMainSystemAcitivity.class);
			GalritiaMainSystemAcitivity.isConnected=false;
			system.putExtra("mode", 1);
			getActivity().startActivity(system);
			getActivity().finish();
			break;
		case R.id.galritia_cloud_thunder_control_timerpicker_from_layout:
			// Both time fields open the same picker; the TextView passed in is the one the picked
			// time is written to.
			setTimeText(fromTimeText);
			break;
		case R.id.galritia_cloud_thunder_control_timerpicker_to_layout:
		case R.id.galritia_cloud_thunder_control_run_btn:
			setTimeText(toTimeText);
			break;
		case R.id.galritia_main_manual_btn_layout:
			Intent intent = new Intent(getActivity(),GalritiaManualActivity.class);
			// Forwards the address received in the intent, with "normal_mode" set to true for the
			// manual screen.
			intent.putExtra("ip", ipGetIntent);
			intent.putExtra("normal_mode",true);
			startActivity(intent);
			getActivity().finish();
			break;
		case R.id.galritia_main_timer_btn_layout:
			Intent i=new Intent(getActivity(),GalritiaTimeActivity.class);
			i.putExtra("ip", ipGetIntent);
			startActivity(i);
			getActivity().finish();
			break;
		// Switches the host activity to fragment 0; the cast requires the host to be a
		// GalritiaCloudThunderActivity.
		case R.id.galritia_main_cloud_btn_layout:
			((GalritiaCloudThunderActivity)getActivity()).showFragment(0);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Stores the on-screen settings as a new thunder record with the current flags and sends code
	 * "00" to each address; callers handle any overlap with the cloud record beforehand.
	 */
	private void saveData() {
		final GalritiaListBean bean = getBeanFromUi();
		Log.i("yy", "savedata.bean = "+ bean);
		GalritiaDataBaseBean dataBaseBean=new GalritiaDataBaseBean();
		dataBaseBean.light=bean.light;
		dataBaseBean.beginTime=bean.beginTime;
		dataBaseBean.endTime=bean.endTime;
		dataBaseBean.isStratAuto = sp.getBoolean("is_auto", false);
		dataBaseBean.isStratNow=sp.getBoolean("is_now", false);
		dataBaseBean.type=Utils.THUNDER_TYPE;
		// Adds a row; the current screen state is not compared against any earlier thunder record
		// here.
		mHelper.insertData(dataBaseBean);
		for(int i=0;i<mIp.length;i++){
			final String ip = mIp[i];
			new Thread(){
				public void run() {
					String sendMsg = Utils.getThunderCloudTCPMsg(bean,"00");
					TCP.sendTcpMsg(ip,Utils.PORT,"B11102",sendMsg);
				};
			}.start();
		}
	}

	/**
	 * Builds a fresh snapshot of both time texts, the brightness and the "is_now" preference; it
	 * reads views, so it must run on the UI thread, as all callers here do.
	 */
	private GalritiaListBean getBeanFromUi(){
		GalritiaListBean bean=new GalritiaListBean();
		bean.beginTime = fromTimeText.getText().toString();
		bean.endTime = toTimeText.getText().toString();
		bean.light = thunderSeekbar.getProgress();
		bean.isStartNow=sp.getBoolean("is_now", false);
		return bean;
	}
	/**
	 * Opens a 24-hour time picker preset to the current time; the chosen time is written to v and
	 * then validated and applied.
	 */
	public void setTimeText(final TextView v) {
		Calendar calendar = Calendar.getInstance();
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		TimePickerDialog timeDlg = new TimePickerDialog(getActivity(),
			     new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						String hourString = Utils.getFormatInt(hour);
						String minuteString = Utils.getFormatInt(minute);
						// The text is set before validation so that timeIsNormal and the overlap
						// check read the new value from the fields.
						v.setText(hourString+":"+minuteString);
			    			// The pick runs the same save-or-send logic as the seek bar: at once when
			    			// the range is valid according to Utils.timeIsNormal, and otherwise once
			    			// the warning is confirmed.
			    				final DialogInterface.OnClickListener apply = new DialogInterface.OnClickListener() {

			    					@Override
			    					public void onClick(DialogInterface dialog, int which) {
			    						// apply is also invoked directly with a null dialog when
			    						// the range is valid, so dismiss is only called when a
			    						// real dialog exists.
			    						if (dialog != null) {
			    							dialog.dismiss();
			    						}
			    						if(sp.getBoolean("is_auto", false)){
			    							// Like the switch and the seek bar, this overlap check
			    							// reads the cloud's type-3 record.
			    							final GalritiaDataBaseBean databean = (GalritiaDataBaseBean) mHelper.getData(Utils.CLOUD_TYPE);
			    							if (databean!=null) {
			    								GalritiaListBean thunderBean = Utils.getThunderCloudBean(databean);
			    								float begin=Utils.getBeanTime(thunderBean.beginTime);
			    								float end=Utils.getBeanTime(thunderBean.endTime);
			    								float currBegin=Utils.getBeanTime(fromTimeText.getText().toString());
			    								float currEnd=Utils.getBeanTime(toTimeText.getText().toString());
			    								if (currBegin>end||currEnd<begin) {
			    									saveData();
			    								}else{
			    									Builder builder = new AlertDialog.Builder(getActivity());
			    									builder.setTitle(R.string.galritia_dialog_title);
			    									builder.setMessage(R.string.galritia_dialog_content_replace_time_thunder);
			    									builder.setPositiveButton(R.string.galritia_dialog_btn_positive, new DialogInterface.OnClickListener() {

			    										@Override
			    										public void onClick(DialogInterface dialog, int which) {
			    											mHelper.deleteData(databean);
			    											saveData();
			    											dialog.dismiss();
			    										}
			    									});
			    									builder.setNegativeButton(R.string.galritia_dialog_btn_negtive, new DialogInterface.OnClickListener() {
			    										@Override
			    										public void onClick(DialogInterface dialog, int which) {
			    											dialog.dismiss();
			    										}
			    									});
			    									builder.create().show();
			    								}
			    							}else {
			    								saveData();
			    							}
			    						}else{
			    							// Unlike the seek-bar path, a time change in "run now"
			    							// mode also stores a thunder record before sending
			    							// code "01".
			    							if(sp.getBoolean("is_now", false)){
			    								type="01";
			    								final GalritiaListBean bean = getBeanFromUi();
			    								GalritiaDataBaseBean dataBaseBean = new GalritiaDataBaseBean();
			    								dataBaseBean.light = bean.light;
			    								dataBaseBean.beginTime = bean.beginTime;
			    								dataBaseBean.endTime = bean.endTime;
			    								dataBaseBean.isStratAuto = sp.getBoolean("is_auto", false);
			    								dataBaseBean.isStratNow = sp.getBoolean("is_now", false);
			    								dataBaseBean.type = Utils.THUNDER_TYPE;
			    								mHelper.insertData(dataBaseBean);
			    								
			    								if (!TextUtils.isEmpty(type)) {
			    									for (int i = 0 ; i < mIp.length ; i++) {
			    										final String ip = mIp[i];
			    										new Thread(){
			    											public void run() {
			    												String sendMsg = Utils.getThunderCloudTCPMsg(bean,type);
			    												TCP.sendTcpMsg(ip,Utils.PORT,"B11102",sendMsg);
			    											};
			    										}.start();
			    									}
			    								}
			    							}
			    						}
			    					}
			    				};
			    			// When the range check fails the warning has only an OK button, so the
			    			// schedule is still applied after the user acknowledges it.
			    			if (!Utils.timeIsNormal(fromTimeText,toTimeText)) {
			    				// Invalid range: warn, and apply the schedule once the warning is confirmed
			    				Builder builder = new AlertDialog.Builder(getActivity());
			    				builder.setTitle(R.string.galritia_dialog_title);
			    				builder.setMessage(R.string.galritia_dialog_content_end_time);
			    				builder.setPositiveButton(R.string.galritia_dialog_btn_ok, apply);
			    				builder.create().show();
					  		} else {
			    				// Valid range: the same handler runs at once, with no dialog.
			    				apply.onClick(null, DialogInterface.BUTTON_POSITIVE);
					  		}
					}
			    },   
			    hourOfDay,   
			    minute,   
			    true);   
			timeDlg.show();
	}
	@Override
	public void onDestroy() {
		// Sends code "03" with the current settings when the fragment is destroyed in auto mode,
		// the same as when it is hidden.
		if(sp.getBoolean("is_auto", false)){
			final GalritiaListBean bean = getBeanFromUi();
			for (int i = 0; i < mIp.length ; i++) {
				final String ip = mIp[i];
				new Thread(){
					public void run() {
						String sendMsg = Utils.getThunderCloudTCPMsg(bean,"03");
						TCP.sendTcpMsg(ip,Utils.PORT,"B11102",sendMsg);
					};
				}.start();
			}
			
		}
		// The send threads started above are not joined, so the fragment can finish destroying
		// while they are still sending.
		super.onDestroy();
	}
	
}
