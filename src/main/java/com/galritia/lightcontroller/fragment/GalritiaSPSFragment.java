/*
 * Shows and edits a schedule of time rows, each holding six channel levels A to F, and sends it to
 * one or more controllers over TCP. Rows come from resource arrays until a save sets the
 * "sps_is_edit" preference; after that they are loaded from the database. Each reload goes through
 * the handler, which redraws the chart and feeds the list adapter. Buttons add or remove rows at
 * the top, save and send the schedule, or run a timed preview that moves a line across the chart
 * while sending review messages. setSPSIp must supply the addresses before any send.
 */
package com.galritia.lightcontroller.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltavik.lightcontroller.R;
import com.galritia.lightcontroller.adapter.GalritiaTimeListAdapter;
import com.galritia.lightcontroller.data.GalritiaDataBaseBean;
import com.galritia.lightcontroller.data.GalritiaListBean;
import com.galritia.lightcontroller.database.GalritiaDatabaseOpenHelper;
import com.galritia.lightcontroller.utils.TCP;
import com.galritia.lightcontroller.utils.Utils;
import com.galritia.lightcontroller.widget.GalritiaLightChartView;
import com.galritia.lightcontroller.widget.GalritiaLightLineView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GalritiaSPSFragment extends Fragment implements View.OnClickListener {

	/**
	 * Message code for the handler's only case; the value serves only as a key.
	 */
	private static final int REFRESH_SPS_LIST = 10086;
	private View spsView;
	private ImageView chBSign;
	private ImageView chCSign;
	private ImageView chDSign;
	private ImageView chESign;
	private ImageView chFSign;
	private Button spsAddBtn;
	private Button spsMinusBtn;
	private Button spsReviewBtn;
	private Button spsReviewBtnPlus;
	private ListView spsListview;
	private Button spsSaveBtn;
	private SharedPreferences.Editor edit;
	/**
	 * Rows in list order. The adapter, the chart and the TCP messages all read this list, and
	 * setTimeList or a database load can replace it with a new list object.
	 */
	private ArrayList<GalritiaListBean> mSpsBeans = new ArrayList<GalritiaListBean>();
	private GalritiaTimeListAdapter mAdapter;
	private GalritiaLightChartView spsLightChartView;
	private SharedPreferences sp;
	private String ipGetInent;
	private GalritiaDatabaseOpenHelper mHelper;
	private ProgressBar mProgressbar;
	private GalritiaLightLineView mLightLineView;
	private Timer mTimer;
	/**
	 * Reversed copy of the rows used by the preview; rows are removed from the front as the
	 * preview line passes their start time.
	 */
	private ArrayList<GalritiaListBean> mReviewBeans = new ArrayList<GalritiaListBean>();

	/**
	 * Runs on the thread that created the fragment, so refreshes posted from refreshData or
	 * setTimeList reach the chart and the list there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_SPS_LIST:
				Utils.setLightChartViewInfos(mSpsBeans, spsLightChartView);
				// The first refresh creates and attaches the adapter; later refreshes hand it the
				// current list, because mSpsBeans may by then be a different object.
				if (mAdapter == null) {
					mAdapter = new GalritiaTimeListAdapter(GalritiaSPSFragment.this,getActivity(),
							mSpsBeans, ipGetInent);
					spsListview.setAdapter(mAdapter);
				} else {
					mAdapter.setData(mSpsBeans);
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};
	private String[] mIp;

	/**
	 * Controller addresses. Save, preview and stop each start one thread per entry, so this must
	 * be set before any of them runs.
	 */
	public void setSPSIp(String[] ip) {
		this.mIp = ip;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same preference file holds the edit flag read by refreshData and the flags written
		// on save.
		sp = getActivity().getSharedPreferences("main_shared", Context.MODE_PRIVATE);
		edit = sp.edit();
		ipGetInent = getActivity().getIntent().getStringExtra("ip");
		Log.i("yy", "ipGetInent = " + ipGetInent);
		mHelper = new GalritiaDatabaseOpenHelper(getActivity());
		// Loads the rows now; the chart and the list are filled only when the posted refresh
		// message runs, after onCreate returns.
		refreshData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		spsView = inflater.inflate(R.layout.galritia_fragment_time_lps_sps,
				container, false);

		initsignColor();
		initSPSLightrChartControl();
		TextView titleText = (TextView) spsView.findViewById(R.id.galritia_header_txt);
		titleText.setText(R.string.galritia_time_sps_bottom_btn);
		spsView.findViewById(R.id.galritia_header_back_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();	
			}
		});
		return spsView;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Puts a row edited elsewhere back at its old index, so order is kept: position 2 removes row
	 * 2 and inserts the returned bean at 2. A missing intent or a position of -1 leaves the list
	 * unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			int position = data.getIntExtra("details_position", -1);
			GalritiaListBean bean = (GalritiaListBean) data
					.getSerializableExtra("details_data");
			if (position != -1) {
				mSpsBeans.remove(position);
				mSpsBeans.add(position, bean);
				mAdapter.setData(mSpsBeans);
				mAdapter.notifyDataSetChanged();
				Utils.setLightChartViewInfos(mSpsBeans,spsLightChartView);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Replaces the list object itself, then posts a refresh so the adapter receives the new
	 * reference.
	 */
	public void setTimeList(ArrayList<GalritiaListBean> beans) {
		mSpsBeans = beans;
		mHandler.sendEmptyMessage(REFRESH_SPS_LIST);
	}

	private void refreshData() {
		mSpsBeans.clear();
		// Stays false until the first save, so a first run shows the built-in schedule.
		boolean isEdit = sp.getBoolean("sps_is_edit", false);
		if (!isEdit) {
			String[] beginTimes = getActivity().getResources().getStringArray(
					R.array.galritia_sps_time);
			String[] chLights = getActivity().getResources().getStringArray(
					R.array.galritia_sps_data);
			// Each time string pairs with the data entry at the same index, given as six numbers
			// split by ";" for channels A to F; "10;20;30;40;50;60" gives A=10 through F=60. A
			// shorter entry or a non-number throws.
			for (int i = 0; i < beginTimes.length; i++) {
				GalritiaListBean mSpsBean = new GalritiaListBean();
				mSpsBean.type = Utils.SPS_TYPE;
				mSpsBean.beginTime = beginTimes[i];
				String[] mCurrentLights = chLights[i].split(";");
				mSpsBean.lightChA = Integer.parseInt(mCurrentLights[0]);
				mSpsBean.lightChB = Integer.parseInt(mCurrentLights[1]);
				mSpsBean.lightChC = Integer.parseInt(mCurrentLights[2]);
				mSpsBean.lightChD = Integer.parseInt(mCurrentLights[3]);
				mSpsBean.lightChE = Integer.parseInt(mCurrentLights[4]);
				mSpsBean.lightChF = Integer.parseInt(mCurrentLights[5]);

				mSpsBeans.add(mSpsBean);
			}

		} else {
			GalritiaDataBaseBean bean = (GalritiaDataBaseBean) mHelper.getData(Utils.SPS_TYPE);
			// Replaces mSpsBeans with the list built from the stored record, so the clear above
			// only emptied the old list.
			mSpsBeans = Utils.getListBeans(bean);
		}
		mHandler.sendEmptyMessage(REFRESH_SPS_LIST);
	}

	/**
	 * init sign's color
	 */
	private void initsignColor() {
		chBSign = (ImageView) spsView.findViewById(R.id.galritia_time_sign_chb_img);
		chBSign.setColorFilter(getResources().getColor(
				R.color.galritia_schedule_bottom_chb));
		chCSign = (ImageView) spsView.findViewById(R.id.galritia_time_sign_chc_img);
		chCSign.setColorFilter(getResources().getColor(
				R.color.galritia_schedule_bottom_chc));
		chDSign = (ImageView) spsView.findViewById(R.id.galritia_time_sign_chd_img);
		chDSign.setColorFilter(getResources().getColor(
				R.color.galritia_schedule_bottom_chd));
		chESign = (ImageView) spsView.findViewById(R.id.galritia_time_sign_che_img);
		chESign.setColorFilter(getResources().getColor(
				R.color.galritia_schedule_bottom_che));
		chFSign = (ImageView) spsView.findViewById(R.id.galritia_time_sign_chf_img);
		chFSign.setColorFilter(getResources().getColor(
				R.color.galritia_schedule_bottom_chf));
	}

	/**
	 * init SPS lightChart and its control
	 */
	private void initSPSLightrChartControl() {

		spsAddBtn = (Button) spsView.findViewById(R.id.galritia_time_add_btn);
		spsMinusBtn = (Button) spsView.findViewById(R.id.galritia_time_minus_btn);
		spsReviewBtn = (Button) spsView.findViewById(R.id.galritia_time_review_btn);
		spsReviewBtnPlus = (Button) spsView.findViewById(R.id.galritia_time_review_btn_1);
		// This screen hides the layout's download button.
		spsView.findViewById(R.id.galritia_time_timer_download_btn).setVisibility(View.GONE);
		spsListview = (ListView) spsView.findViewById(R.id.galritia_time_table_content_listview);
		spsSaveBtn = (Button) spsView.findViewById(R.id.galritia_time_save_btn);

		spsAddBtn.setOnClickListener(this);
		spsMinusBtn.setOnClickListener(this);
		spsReviewBtn.setOnClickListener(this);
		spsSaveBtn.setOnClickListener(this);
		spsReviewBtnPlus.setOnClickListener(this);

		spsLightChartView = (GalritiaLightChartView) spsView
				.findViewById(R.id.galritia_time_light_chart);
		mLightLineView = (GalritiaLightLineView) spsView.findViewById(R.id.galritia_time_light_line);
		mProgressbar = (ProgressBar) spsView.findViewById(R.id.galritia_time_review_progressbar);
		mProgressbar.setOnClickListener(this);
	}
	/**
	 * How far the preview line has moved, compared against Utils.getBeanTime values. Each tick
	 * recomputes it and setTimerCancel resets it.
	 */
	private int distance = 0;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.galritia_time_save_btn:
			// Stores the rows and marks the schedule as edited, so refreshData loads from the
			// database next time. It also records this type as the current one.
			Utils.saveTimeData(mSpsBeans, mHelper, Utils.SPS_TYPE);
			edit.putBoolean("sps_is_edit", true);
			edit.putInt("current_type", Utils.SPS_TYPE);
			edit.commit();
			// Each address gets its own thread. Each thread builds the message from mSpsBeans when
			// it runs, which may be after finish below.
			for (int i = 0; i < mIp.length; i++) {
				final String ip = mIp[i];
				new Thread(){
					@Override
					public void run() {
						String sendMsg = Utils.getTimerTCPMsg(mSpsBeans);
						Log.i("yy", "sps.sendMsg=" + sendMsg);
						TCP.sendTcpMsg(ip, Utils.PORT, "B11104",sendMsg);
					}
					
				}.start();
			}
			edit.putBoolean("tcp_down_load_refresh", true);
			edit.commit();
			getActivity().finish();
			break;
		case R.id.galritia_time_add_btn:
			// Adds a new row at the top, but not once the list holds 24 rows; the adapter and the
			// chart are redrawn from the same list.
			if (mSpsBeans.size() != 24) {
				GalritiaListBean newBean = Utils.getNewBean(mSpsBeans);
				mSpsBeans.add(0, newBean);
				mAdapter.setData(mSpsBeans);
				mAdapter.notifyDataSetChanged();
				Utils.setLightChartViewInfos(mSpsBeans, spsLightChartView);
			}
			break;

		case R.id.galritia_time_minus_btn:
			// Removes the top row, but not once the list is down to 3 rows.
			if (mSpsBeans.size() != 3) {
				mSpsBeans.remove(0);
				mAdapter.setData(mSpsBeans);
				mAdapter.notifyDataSetChanged();
				Utils.setLightChartViewInfos(mSpsBeans, spsLightChartView);
			}
			break;
		case R.id.galritia_time_review_btn:
			mReviewBeans.clear();
			// Copies the rows last to first, so index 0 of mReviewBeans is the last row of the
			// schedule.
			for (int i = mSpsBeans.size() - 1; i >= 0; i--) {
				mReviewBeans.add(mSpsBeans.get(i));
			}
			
			// Built once, before the threads start, from the full reversed copy with "00";
			// setTimerCancel uses the same builder with "01".
			final String sendMsg = Utils.getTimerReviewTCPMsg(mReviewBeans,"00");
			for (int i  = 0; i < mIp.length; i++) {
				final String ip = mIp[i];
				new Thread(){
					@Override
					public void run() {
						TCP.sendTcpMsg(ip, Utils.PORT, "B11106",sendMsg);
					}
				}.start();
			}
			mLightLineView.setVisibility(View.VISIBLE);
			mProgressbar.setVisibility(View.VISIBLE);
			mProgressbar.setProgress(0);
			spsReviewBtn.setVisibility(View.GONE);
			spsReviewBtnPlus.setVisibility(View.VISIBLE);
			// Ticks every 480 ms (160*3) and adds 1 to the progress each time, so a preview lasts
			// 100 ticks, about 48 seconds, before it stops itself.
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Views may only change on the UI thread, so each tick's work is posted there.
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (mProgressbar.getProgress() < 100) {
								mProgressbar.incrementProgressBy(1);
								if (mReviewBeans.size() > 0) {
									// Integer math maps progress 0..100 to distance 0..24:
									// progress 50 gives 50*480/2000 = 12, and progress 3 gives 0.
									// Once distance passes the first remaining row's begin value,
									// the line jumps to that value and the row is dropped, so each
									// row moves the line once.
									distance = mProgressbar.getProgress() * 480 / 2000;
									GalritiaListBean listBean = mReviewBeans.get(0);
									float begin = Utils.getBeanTime(listBean);
									if (begin - distance < 0) {
										mLightLineView.setMoveDistance(begin);
										mReviewBeans.remove(0);
									}
								}
							} else {
								// Ticks already queued can still run after the stop; the
								// visibility check lets setTimerCancel run only once.
								if (!spsReviewBtn.isShown()) {
									spsReviewBtn.setVisibility(View.VISIBLE);
									spsReviewBtnPlus.setVisibility(View.GONE);
									setTimerCancel();
								}
							}
						}
					});
				}
			}, 0, 160 * 3);
			break;
		// Stops a running preview early.
		case R.id.galritia_time_review_btn_1:
			spsReviewBtn.setVisibility(View.VISIBLE);
			spsReviewBtnPlus.setVisibility(View.GONE);
			setTimerCancel();
			break;
		default:
			break;

		}
	}

	/**
	 * Ends a preview, called by the stop button and when progress reaches 100. It cancels the
	 * timer if one exists, sends the "01" review message built from the rows the line has not yet
	 * reached, and returns the progress, line and buttons to idle.
	 */
	private void setTimerCancel() {
		if(mTimer != null) {
			mTimer.cancel();
			mTimer= null;
		}
		final String sendMsg = Utils.getTimerReviewTCPMsg(mReviewBeans, "01");
		for (int i = 0; i < mIp.length; i++) {
			final String ip = mIp[i];
			new Thread(){
				@Override
				public void run() {
					TCP.sendTcpMsg(ip, Utils.PORT, "B11106",sendMsg);
				}
			}.start();
		}

		distance = 0 ;
		mProgressbar.setProgress(0);
		mLightLineView.setMoveDistance(0);
		mLightLineView.setVisibility(View.GONE);
		mProgressbar.setVisibility(View.INVISIBLE);
		spsReviewBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPause() {
		// A preview still running when the fragment pauses is cancelled, the "01" stop is sent,
		// and the timer and the views are cleared as the stop button clears them.
		if (mTimer != null) {
			mTimer.cancel();
			final String sendMsg = Utils.getTimerReviewTCPMsg(mReviewBeans, "01");
			for (int i = 0; i < mIp.length; i++) {
				final String ip = mIp[i];
				new Thread(){
					@Override
					public void run() {
						TCP.sendTcpMsg(ip, Utils.PORT, "B11106", sendMsg);
					}
				}.start();
			}
			mTimer = null;
			mLightLineView.setVisibility(View.GONE);
			mProgressbar.setVisibility(View.INVISIBLE);
			spsReviewBtn.setVisibility(View.VISIBLE);
			spsReviewBtnPlus.setVisibility(View.GONE);
		}
		super.onPause();
	}
}
