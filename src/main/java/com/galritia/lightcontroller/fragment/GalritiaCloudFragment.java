/*
 * Drives the cloud-effect screen: a brightness bar, a duration bar, a from/to time window and two
 * switches, run-now and run-auto, whose states live in the "main_shared" preferences under
 * is_cloud_now and is_cloud_auto. Each user action reads the screen into a GalritiaListBean
 * through getBeanFromUi. It may then store a cloud-type row through GalritiaDatabaseOpenHelper,
 * and it sends a command to every address in mIp, one thread per address, through TCP.sendTcpMsg.
 * While auto mode is on, a new window is first compared with the stored thunder row, and an
 * overlap asks the user whether to replace that row. setIp must be called before any send, and
 * onResume restores the controls from the preferences and the stored cloud row.
 */
package com.galritia.lightcontroller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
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

import java.math.BigDecimal;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Command codes passed to the message builders: "00" from saveData, "01" when run-now starts or
 * its settings change, "03" when run-now stops and on destroy or hide, and "04" when auto turns
 * off.
 */
public class GalritiaCloudFragment extends Fragment implements View.OnClickListener {
	private SeekBar cloudSeekbar;
	private SeekBar timeSeekbar;

	/**
	 * Raw progress of timeSeekbar, set only in its onProgressChanged; it is stored in each row's
	 * time field and in the bean, while messages carry the mapped duration computed from the bar
	 * instead.
	 */
	private int time;

	private ImageView bgThunderImg;

	private View mFromView;
	private View mToView;
	private View mTimerBtn;
	private View mThunderBtn;
	private TextView fromTimeText;
	private TextView toTimeText;

	private ImageView cloudSwitch;
	private ImageView autoSwitch;
	/**
	 * Editor over sp; every change goes through commit, which writes synchronously, so the next
	 * sp.getBoolean already sees the new value.
	 */
	private SharedPreferences.Editor edit;
	private boolean isFirst = true;
	private GalritiaDatabaseOpenHelper mHelper;
	/**
	 * Taken from the host activity's intent and only forwarded to the manual and timer screens;
	 * commands go to mIp, not to this address.
	 */
	private String ipGetIntent;
	/**
	 * Addresses every command goes to; null until setIp runs, so every loop over it throws
	 * NullPointerException before then.
	 */
	private String[] mIp;
	private SharedPreferences sp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment; every read, insert and delete of stored rows below goes
		// through this helper.
		mHelper = new GalritiaDatabaseOpenHelper(getActivity());
		// Null when the extra is absent, and that null is forwarded as is to the next screen.
		ipGetIntent = getActivity().getIntent().getStringExtra("ip");
		// Opened by name, so any code that uses "main_shared" sees the same two switch flags.
		sp = getActivity().getSharedPreferences("main_shared", Activity.MODE_PRIVATE);
		edit = sp.edit();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Hiding while the run-now mode is on sends command "03" to each device. The preference is
		// read, as the switch may have changed it. mIp must already be set through setIp, or the
		// loop throws.
		if(hidden && sp.getBoolean("is_cloud_now", false)){
		// Read once on the UI thread; the worker threads only capture this bean.
		final GalritiaListBean bean = getBeanFromUi();
		for (int i = 0; i < mIp.length; i++) {
			final String ip = mIp[i];
			new Thread() {
				public void run() {
					// This stop path builds with getThunderCloudTCPMsg and passes no duration,
					// while the other "03" paths use getNewCloudTCPMsg with the mapped duration.
					String sendMsg = Utils.getThunderCloudTCPMsg(bean, "03");
					TCP.sendTcpMsg(ip, Utils.PORT, "B11109", sendMsg);
				};
			}.start();
		}
		}
		super.onHiddenChanged(hidden);
	}
	
	
	/**
	 * Keeps the caller's array reference, so later changes to that array affect the next send.
	 */
	public void setIp(String[] ip) {
		mIp = ip;
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

	Bundle savedInstanceState) {

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View cloudView = inflater.inflate(
				R.layout.galritia_fragment_thunder_cloud, container, false);
		TextView title = (TextView) cloudView
				.findViewById(R.id.galritia_header_txt);
		title.setText(R.string.galritia_light_control_cloud_text);
		TextView mCloudBrightness = (TextView) cloudView
				.findViewById(R.id.galritia_cloud_brightness_title);
		mCloudBrightness.setText(R.string.galritia_cloud_brightness);
		cloudView.findViewById(R.id.galritia_header_back_img).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().finish();
					}
				});

		mFromView = cloudView
				.findViewById(R.id.galritia_cloud_thunder_control_timerpicker_from_layout);
		mToView = cloudView
				.findViewById(R.id.galritia_cloud_thunder_control_timerpicker_to_layout);
		mTimerBtn = cloudView.findViewById(R.id.galritia_main_timer_btn_layout);
		mThunderBtn = cloudView.findViewById(R.id.galritia_main_thunder_btn_layout);

		cloudSeekbar = (SeekBar)

		cloudView.findViewById(R.id.galritia_cloud_thunder_control_seekbar);
		timeSeekbar = (SeekBar) cloudView
				.findViewById(R.id.galritia_cloud_thunder_time_control_seekbar);

		// The thunder background image exists in the shared layout but is hidden on this screen.
		bgThunderImg = (ImageView) cloudView
				.findViewById(R.id.yinsun_thunder_bg_img);
		bgThunderImg.setVisibility(View.GONE);

		cloudSwitch = (ImageView) cloudView
				.findViewById(R.id.galritia_cloud_thunder_runNow_switch_img);
		autoSwitch = (ImageView) cloudView
				.findViewById(R.id.galritia_cloud_thunder_runAuto_switch_img);
		toTimeText = (TextView) cloudView
				.findViewById(R.id.galritia_cloud_thunder_control_timer_text_to);
		// This local long shadows the int field time, which keeps its value. The window starts at
		// the current minute and ends ten minutes later; at 23:55 this gives 23:55 to 00:05, since
		// HH:mm wraps past midnight.
		long time = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		Date now = new Date(time);
		String fromTime = format.format(now);
		time += 60 * 1000 * 10;
		Date later = new Date(time);
		String toTime = format.format(later);
		toTimeText.setText(toTime);
		fromTimeText = (TextView) cloudView
				.findViewById(R.id.galritia_cloud_thunder_control_timer_text_from);
		fromTimeText.setText(fromTime);

		// Listeners are attached only after every view field is found, because the handlers read
		// all of them.
		initEvent();

		return cloudView;

	}

	/**
	 * Wires the two time layouts and two navigation buttons to onClick, and gives both bars and
	 * both switches their own handlers; every command here is sent only after a gesture ends,
	 * never during a drag.
	 */
	private void initEvent() {
		mFromView.setOnClickListener(this);
		mToView.setOnClickListener(this);
		mTimerBtn.setOnClickListener(this);
		mThunderBtn.setOnClickListener(this);
		cloudSeekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

						// Built before any branch, so the run-now threads send the values as they
						// were when the finger lifted.
						final GalritiaListBean bean = getBeanFromUi();
						// Auto mode is checked first: when both preferences are true, only the
						// check-and-save path runs and "01" is not sent.
						if (sp.getBoolean("is_cloud_auto", false)) {
							final GalritiaDataBaseBean dataBaseBean = (GalritiaDataBaseBean) mHelper
									.getData(Utils.THUNDER_TYPE);
							if (dataBaseBean != null) {
								GalritiaListBean thunderBean = Utils.getThunderCloudBean(dataBaseBean);
								float begin = Utils
										.getBeanTime(thunderBean.beginTime);
								float end = Utils
										.getBeanTime(thunderBean.endTime);
								float currBegin = Utils
										.getBeanTime(fromTimeText.getText()
												.toString());
								float currEnd = Utils
										.getBeanTime(toTimeText.getText()
												.toString());
								Log.i("yy", "thunderBean.beginTime ="
										+ thunderBean.beginTime);
								Log.i("yy", "begin =" + begin);
								Log.i("yy", "thunderBean.endTime ="
										+ thunderBean.endTime);
								Log.i("yy", "end =" + end);
								Log.i("yy", "currBegin =" + currBegin);
								Log.i("yy", "currEnd =" + currEnd);
								// Windows count as disjoint only when the new one starts after the
								// thunder ends or ends before it starts. If getBeanTime gives
								// begin 10 and end 12, a new window of 12.5 to 13 saves at once,
								// 11 to 13 shows the dialog, and equal edges such as currBegin 12
								// also count as overlap.
								if (currBegin > end || currEnd < begin) {
									saveData();
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(R.string.galritia_dialog_title);
									builder.setMessage(R.string.galritia_dialog_content_replace_time_cloud);
									builder.setPositiveButton(R.string.galritia_dialog_btn_positive,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													// Confirming deletes the thunder row before the
													// cloud row is written; the negative button only
													// dismisses, so nothing is stored or sent.
													mHelper.deleteData(dataBaseBean);
													saveData();
													dialog.dismiss();
												}
											});
									builder.setNegativeButton(R.string.galritia_dialog_btn_negtive,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
									builder.create().show();
								}
							} else {
								// With no thunder row there is nothing to clash with, so the
								// window is saved directly.
								saveData();
							}
						} else if (sp.getBoolean("is_cloud_now", false)) {
								// Run-now without auto only resends "01" with the new brightness;
								// no row is written on this path.
								for (int i = 0; i < mIp.length; i++) {
									final String ip = mIp[i];
									new Thread() {
										public void run() {
											// Maps progress p to (int)(p * 0.95) + 5: 0 gives 5,
											// 50 gives 52 and 100 gives 100. The bar is read on
											// the worker thread, so the value is the one at run
											// time.
											int time = (int) (timeSeekbar.getProgress() * 95.0F / 100.0F) + 5;
											String sendMsg = Utils.getNewCloudTCPMsg(bean, "01",
													time);
											TCP.sendTcpMsg(ip, Utils.PORT, "B11109", sendMsg);
										};
									}.start();
								}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seek) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

					}
				});
		timeSeekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						final GalritiaListBean bean = getBeanFromUi();
						// Same decision as the brightness bar: auto mode checks the thunder row
						// and saves, run-now stores a row and sends "01".
						if (sp.getBoolean("is_cloud_auto", false)) {
							final GalritiaDataBaseBean dataBaseBean = (GalritiaDataBaseBean) mHelper
									.getData(Utils.THUNDER_TYPE);
							if (dataBaseBean != null) {
								GalritiaListBean thunderBean = Utils.getThunderCloudBean(dataBaseBean);
								float begin = Utils
										.getBeanTime(thunderBean.beginTime);
								float end = Utils
										.getBeanTime(thunderBean.endTime);
								float currBegin = Utils
										.getBeanTime(fromTimeText.getText()
												.toString());
								float currEnd = Utils
										.getBeanTime(toTimeText.getText()
												.toString());
								Log.i("yy", "thunderBean.beginTime ="
										+ thunderBean.beginTime);
								Log.i("yy", "begin =" + begin);
								Log.i("yy", "thunderBean.endTime ="
										+ thunderBean.endTime);
								Log.i("yy", "end =" + end);
								Log.i("yy", "currBegin =" + currBegin);
								Log.i("yy", "currEnd =" + currEnd);
								if (currBegin > end || currEnd < begin) {
									saveData();
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(R.string.galritia_dialog_title);
									builder.setMessage(R.string.galritia_dialog_content_replace_time_cloud);
									builder.setPositiveButton(R.string.galritia_dialog_btn_positive,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													mHelper.deleteData(dataBaseBean);
													saveData();
													dialog.dismiss();
												}
											});
									builder.setNegativeButton(R.string.galritia_dialog_btn_negtive,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
									builder.create().show();
								}
							} else {
								saveData();
							}
						} else if (sp.getBoolean("is_cloud_now", false)) {
							// Unlike the brightness bar, this path also inserts a type-3 row
							// before sending.
							GalritiaDataBaseBean dataBaseBean = new GalritiaDataBaseBean();
							dataBaseBean.light = bean.light;
							dataBaseBean.beginTime = bean.beginTime;
							dataBaseBean.endTime = bean.endTime;
							dataBaseBean.type = Utils.CLOUD_TYPE;
							// Raw progress, already updated by onProgressChanged during the drag.
							dataBaseBean.time = time;
							dataBaseBean.isStratAuto = sp.getBoolean(
									"is_cloud_auto", false);
							dataBaseBean.isStratNow = sp.getBoolean(
									"is_cloud_now", false);
							mHelper.insertData(dataBaseBean);
							for (int i = 0; i < mIp.length; i++) {
								final String ip = mIp[i];
								new Thread() {
									public void run() {
										int time = (int) (timeSeekbar.getProgress() * 95.0F / 100.0F) + 5;
										String sendMsg = Utils.getNewCloudTCPMsg(bean, "01", time);
										TCP.sendTcpMsg(ip, Utils.PORT, "B11109", sendMsg);
									};
								}.start();
							}
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Called for drags and, when the value changes, for setProgress in
						// refreshData, so the field follows the bar without sending anything.
						time = progress;

					}
				});
		cloudSwitch.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN acts, and returning true consumes the whole gesture, so one
				// touch flips the switch exactly once.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Built before the preference flips, so this bean's isStartNow still holds the
					// previous state.
					final GalritiaListBean bean = getBeanFromUi();
					boolean isCloud = sp.getBoolean("is_cloud_now", false);
					Log.i("yy", "isCloud = " + isCloud);
					if (isCloud) {
						cloudSwitch.setImageResource(R.drawable.galritia_switch_off);
						edit.putBoolean("is_cloud_now", false).commit();
						// Turning run-now off removes the stored cloud row, if any, before sending
						// "03".
						GalritiaDataBaseBean dataBaseBean = (GalritiaDataBaseBean) mHelper
								.getData(Utils.CLOUD_TYPE);
						if (dataBaseBean != null) {
							mHelper.deleteData(dataBaseBean);
						}
						for (int i = 0; i < mIp.length; i++) {
							final String ip = mIp[i];
							new Thread() {
								public void run() {
									int time = (int) (timeSeekbar.getProgress() * 95.0F / 100.0F) + 5;
									String sendMsg = Utils.getNewCloudTCPMsg(bean, "03", time);
									TCP.sendTcpMsg(ip, Utils.PORT, "B11109", sendMsg);
								};
							}.start();
						}
					} else {
						cloudSwitch.setImageResource(R.drawable.galritia_switch_on);
						// Committed before the row is built, so isStratNow below reads true. This
						// path stores and sends without any thunder overlap check.
						edit.putBoolean("is_cloud_now", true).commit();
						GalritiaDataBaseBean dataBaseBean = new GalritiaDataBaseBean();
						dataBaseBean.light = bean.light;
						dataBaseBean.beginTime = bean.beginTime;
						dataBaseBean.endTime = bean.endTime;
						dataBaseBean.type = Utils.CLOUD_TYPE;
						dataBaseBean.time = time;
						dataBaseBean.isStratAuto = sp.getBoolean(
								"is_cloud_auto", false);
						dataBaseBean.isStratNow = sp.getBoolean(
								"is_cloud_now", false);
						mHelper.insertData(dataBaseBean);
						for (int i = 0; i < mIp.length; i++) {
							final String ip = mIp[i];
							new Thread() {
								public void run() {
									int time = (int) (timeSeekbar.getProgress() * 95.0F / 100.0F) + 5;
									String sendMsg = Utils.getNewCloudTCPMsg(bean, "01", time);
									TCP.sendTcpMsg(ip, Utils.PORT, "B11109", sendMsg);
								};
							}.start();
						}
					}
				}

				return true;
			}
		});
		autoSwitch.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					final GalritiaListBean bean = getBeanFromUi();
					boolean isCloud = sp.getBoolean("is_cloud_auto", false);
					if (isCloud) {
						autoSwitch.setImageResource(R.drawable.galritia_switch_off);
						// Turning auto off deletes the cloud row, the same row the run-now switch
						// deletes, and then sends "04".
						edit.putBoolean("is_cloud_auto", false).commit();
						GalritiaDataBaseBean dataBaseBean = (GalritiaDataBaseBean) mHelper
								.getData(Utils.CLOUD_TYPE);
						if (dataBaseBean != null) {
							mHelper.deleteData(dataBaseBean);
						}
						for (int i = 0; i < mIp.length; i++) {
							final String ip = mIp[i];
							new Thread() {
								public void run() {
									int time = (int) (timeSeekbar.getProgress() * 95.0F / 100.0F) + 5;
									String sendMsg = Utils.getNewCloudTCPMsg(bean, "04", time);
									TCP.sendTcpMsg(ip, Utils.PORT, "B11109", sendMsg);
								};
							}.start();
						}
					} else {
						// Fetched before the preference is set; turning auto on then becomes a
						// save guarded by the same overlap check as the bars.
						final GalritiaDataBaseBean dataBaseBean = (GalritiaDataBaseBean) mHelper
								.getData(Utils.THUNDER_TYPE);
						autoSwitch.setImageResource(R.drawable.galritia_switch_on);
						// Set before saveData runs, so the stored row gets isStratAuto true.
						edit.putBoolean("is_cloud_auto", true).commit();
						Log.i("yy", "dataBaseBean =" + dataBaseBean);
						if (dataBaseBean != null) {
							GalritiaListBean thunderBean = Utils.getThunderCloudBean(dataBaseBean);
							float begin = Utils
									.getBeanTime(thunderBean.beginTime);
							float end = Utils.getBeanTime(thunderBean.endTime);
							float currBegin = Utils.getBeanTime(fromTimeText
									.getText().toString());
							float currEnd = Utils.getBeanTime(toTimeText
									.getText().toString());
							Log.i("yy", "thunderBean.beginTime ="
									+ thunderBean.beginTime);
							Log.i("yy", "begin =" + begin);
							Log.i("yy", "thunderBean.endTime ="
									+ thunderBean.endTime);
							Log.i("yy", "end =" + end);
							Log.i("yy", "currBegin =" + currBegin);
							Log.i("yy", "currEnd =" + currEnd);
							if (currBegin > end || currEnd < begin) {
								saveData();
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle(R.string.galritia_dialog_title);
								builder.setMessage(R.string.galritia_dialog_content_replace_time_cloud);
								builder.setPositiveButton(R.string.galritia_dialog_btn_positive,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												mHelper.deleteData(dataBaseBean);
												saveData();
												dialog.dismiss();
											}
										});
								builder.setNegativeButton(R.string.galritia_dialog_btn_negtive,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// The switch and preference were already turned on
												// above, so declining has to undo both; no row is
												// written and nothing is sent.
												autoSwitch.setImageResource(R.drawable.galritia_switch_off);
												edit.putBoolean("is_cloud_auto", false).commit();
												dialog.dismiss();
											}
										});
								builder.create().show();
							}
						} else {
							saveData();
						}
					}
					isFirst = false;
				}
				return true;
			}
		});
	}

	/**
	 * Syncs the switches from the current preferences. Fills the bars and times from the stored
	 * type-3 row, or falls back to brightness 35 and duration progress 1 when none exists.
	 */
	private void refreshData() {
		// Read before any view is touched; setting both bars from the row reaches only
		// onProgressChanged, so resuming sends no command.
		GalritiaDataBaseBean bean =(GalritiaDataBaseBean) mHelper.getData(Utils.CLOUD_TYPE);
		if(sp.getBoolean("is_cloud_auto", false)){
			autoSwitch.setImageResource(R.drawable.galritia_switch_on);
		}else{
			autoSwitch.setImageResource(R.drawable.galritia_switch_off);
		}
		if(sp.getBoolean("is_cloud_now", false)){
			cloudSwitch.setImageResource(R.drawable.galritia_switch_on);
		}else{
			cloudSwitch.setImageResource(R.drawable.galritia_switch_off);
		}
		if (bean != null) {
			cloudSeekbar.setProgress(bean.light);
			timeSeekbar.setProgress(bean.time);
			// The row's times are shown as stored, with no reformatting.
			fromTimeText.setText(bean.beginTime);
			toTimeText.setText(bean.endTime);
			if (!bean.isStratAuto) {
				isFirst = false;
			}
		} else {
			isFirst = false;
			cloudSeekbar.setProgress(35);
			timeSeekbar.setProgress(1);
		}
	}

	/**
	 * Rounds to one decimal, half up, from the exact binary value of the float: 1.25f gives 1.3,
	 * but 1.15f is stored just below 1.15 and gives 1.1.
	 */
	private float formatFloat(float f) {
		BigDecimal b = new BigDecimal(f);
		float f1 = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

		return f1;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.galritia_main_wifi_btn_layout:
			Intent wifi = new Intent(getActivity(), GalritiaWifiActivity.class);
			startActivity(wifi);
			// Each navigation case finishes the host activity after starting the next screen, so
			// going back does not return here.
			getActivity().finish();
			break;
		case R.id.galritia_main_home_btn_layout:
			Intent home = new Intent(getActivity(),
					GalritiaMainSystemAcitivity.class);
			// Clears the shared static flag before launching; the home and settings cases differ
			// only in the mode extra, 0 here and 1 below.
			GalritiaMainSystemAcitivity.isConnected = false;
			home.putExtra("mode", 0);
			getActivity().startActivity(home);
			getActivity().finish();
			break;
		case R.id.galritia_main_setting_btn_layout:
			Intent system = new Intent(getActivity(),
					GalritiaMainSystemAcitivity.class);
			GalritiaMainSystemAcitivity.isConnected = false;
			system.putExtra("mode", 1);
			getActivity().startActivity(system);
			getActivity().finish();
			break;
		case R.id.galritia_cloud_thunder_control_timerpicker_from_layout:
			setTimeText(fromTimeText);
			break;
		case R.id.galritia_cloud_thunder_control_timerpicker_to_layout:
			setTimeText(toTimeText);
			break;
		case R.id.galritia_main_manual_btn_layout:
			Intent intent = new Intent(getActivity(), GalritiaManualActivity.class);
			intent.putExtra("ip", ipGetIntent);
			// Manual screen receives the forwarded address plus normal_mode set to true.
			intent.putExtra("normal_mode", true);
			startActivity(intent);
			getActivity().finish();
			break;
		case R.id.galritia_main_timer_btn_layout:
			Intent i = new Intent(getActivity(), GalritiaTimeActivity.class);
			i.putExtra("ip", ipGetIntent);
			startActivity(i);
			getActivity().finish();
			break;

		case R.id.galritia_main_thunder_btn_layout:
			// The cast assumes this fragment is hosted by GalritiaCloudThunderActivity; any other
			// host throws ClassCastException.
			GalritiaCloudThunderActivity activity = (GalritiaCloudThunderActivity) getActivity();
			// Stays in the same activity, unlike the other navigation cases, which finish it.
			activity.showFragment(1);
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the current screen as a new cloud row and sends "00" to each device. The bean is
	 * re-read here, and both flags come from the preferences at call time, which is why the switch
	 * handlers commit before calling this.
	 */
	private void saveData() {
		GalritiaListBean bean = getBeanFromUi();
		GalritiaDataBaseBean dataBaseBean = new GalritiaDataBaseBean();
		dataBaseBean.light = bean.light;
		dataBaseBean.beginTime = bean.beginTime;
		dataBaseBean.endTime = bean.endTime;
		dataBaseBean.type = Utils.CLOUD_TYPE;
		dataBaseBean.time = time;
		dataBaseBean.isStratAuto = sp.getBoolean("is_cloud_auto", false);
		dataBaseBean.isStratNow = sp.getBoolean("is_cloud_now", false);
		mHelper.insertData(dataBaseBean);
		for (int i = 0; i < mIp.length; i++) {
			final String ip = mIp[i];
			new Thread() {
				public void run() {
					int time = (int) (timeSeekbar.getProgress() * 95.0F / 100.0F) + 5;
					String sendMsg = Utils.getNewCloudTCPMsg(bean, "00", time);
					TCP.sendTcpMsg(ip, Utils.PORT, "B11109", sendMsg);
				};
			}.start();
		}
	}



	@Override

	public void onResume() {
		refreshData();
		// Runs refreshData before super.onResume on every resume, including a return from another
		// activity.
		super.onResume();
	}

	/**
	 * Snapshot of the screen and the two preferences; light and time are raw bar progress, not the
	 * mapped duration that messages carry.
	 */
	private GalritiaListBean getBeanFromUi() {
		GalritiaListBean bean = new GalritiaListBean();
		bean.beginTime = fromTimeText.getText().toString();
		bean.endTime = toTimeText.getText().toString();
		bean.light = cloudSeekbar.getProgress();
		bean.isStartNow = sp.getBoolean("is_cloud_now", false);
		bean.time = time;
		bean.isAuto = sp.getBoolean("is_cloud_auto", false);
		return bean;
	}

	/**
	 * Opens a 24-hour picker preset to the current time. The chosen TextView is updated before any
	 * check, so the new text stays on screen even if the save is later declined.
	 */
	public void setTimeText(final TextView v) {
		Calendar c = Calendar.getInstance();
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);
		TimePickerDialog picker = new TimePickerDialog(getActivity(),
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view,
							int hourOfDay, int minute) {
						String hourString = Utils.getFormatInt(hourOfDay);
						String minuteString = Utils.getFormatInt(minute);
						v.setText(hourString + ":" + minuteString);
						// The save logic runs at once when the from/to pair passes
						// Utils.timeIsNormal, and otherwise once the user confirms a warning.
						final DialogInterface.OnClickListener apply =
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											if (dialog != null) {
												dialog.dismiss();
											}
											// Read after the text change, so both the bean and the
											// overlap check use the newly picked time.
											final GalritiaListBean bean = getBeanFromUi();
											if (sp.getBoolean("is_cloud_auto", false)) {
												// Like the seek bars, this path checks overlap
												// against the thunder's type-2 row.
												final GalritiaDataBaseBean dataBaseBean = (GalritiaDataBaseBean) mHelper
														.getData(Utils.THUNDER_TYPE);
												if (dataBaseBean != null) {
													GalritiaListBean thunderBean = Utils
															.getThunderCloudBean(dataBaseBean);
													float begin = Utils
															.getBeanTime(thunderBean.beginTime);
													float end = Utils
															.getBeanTime(thunderBean.endTime);
													float currBegin = Utils
															.getBeanTime(fromTimeText.getText()
																	.toString());
													float currEnd = Utils.getBeanTime(toTimeText
															.getText().toString());

													if (currBegin > end || currEnd < begin) {
														saveData();
													} else {

														AlertDialog.Builder builder = new AlertDialog.Builder(
																getActivity());
														builder.setTitle(R.string.galritia_dialog_title);
														builder.setMessage(R.string.galritia_dialog_content_replace_time_cloud);
														builder.setPositiveButton(R.string.galritia_dialog_btn_positive,new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		mHelper.deleteData(dataBaseBean);
																		saveData();
																		dialog.dismiss();
																	}
																});
														builder.setNegativeButton(
																R.string.galritia_dialog_btn_negtive,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		dialog.dismiss();
																	}
																});
														builder.create().show();
													}
												} else {
													saveData();
												}
											} else if (sp.getBoolean("is_cloud_now", false)) {
												// Same store-and-send "01" path as the duration
												// bar's run-now branch, with no thunder check.
												GalritiaDataBaseBean dataBaseBean = new GalritiaDataBaseBean();
												dataBaseBean.light = bean.light;
												dataBaseBean.beginTime = bean.beginTime;
												dataBaseBean.endTime = bean.endTime;
												dataBaseBean.type = Utils.CLOUD_TYPE;
												dataBaseBean.time = time;
												dataBaseBean.isStratAuto = sp.getBoolean(
														"is_cloud_auto", false);
												dataBaseBean.isStratNow = sp.getBoolean(
														"is_cloud_now", false);
												mHelper.insertData(dataBaseBean);
												for (int i = 0; i < mIp.length; i++) {
													final String ip = mIp[i];
													new Thread() {
														public void run() {
															int time = (int) (timeSeekbar
																	.getProgress() * 95.0F / 100.0F) + 5;
															String sendMsg = Utils
																	.getNewCloudTCPMsg(
																			bean, "01", time);
															TCP.sendTcpMsg(ip, Utils.PORT,
																	"B11109",
																	sendMsg);
														};
													}.start();
												}
											}
										}
									};
						// The warning's only button is wired to apply, so confirming still saves;
						// cancelling the dialog with back leaves the new text shown but stores and
						// sends nothing.
						if (!Utils.timeIsNormal(fromTimeText, toTimeText)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.galritia_dialog_title);
							builder.setMessage(R.string.galritia_dialog_content_end_time);
							builder.setPositiveButton(
									R.string.galritia_dialog_btn_ok, apply);
							builder.create().show();
						} else {
							// Called directly with a null dialog, which the null check inside
							// apply allows.
							apply.onClick(null, DialogInterface.BUTTON_POSITIVE);
						}
					}
				}, mHour, mMinute, true);
		picker.show();
	}

	@Override
	public void onDestroy() {
		// Reads the live preference, so turning the switch on during this session still sends
		// the stop command "03" on destroy.
		if (sp.getBoolean("is_cloud_now", false)) {
			// Read while the views still exist; the worker threads may run after the fragment is
			// gone and still read timeSeekbar then.
			final GalritiaListBean bean = getBeanFromUi();
			for (int i = 0; i < mIp.length; i++) {
				final String ip = mIp[i];
				new Thread() {
					public void run() {
						int time = (int) (timeSeekbar.getProgress() * 95.0F / 100.0F) + 5;
						String sendMsg = Utils.getNewCloudTCPMsg(bean, "03", time);
						TCP.sendTcpMsg(ip, Utils.PORT, "B11109", sendMsg);
					};
				}.start();
			}
		}
		super.onDestroy();
	}

}
