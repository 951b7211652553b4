/*
 * Edits a schedule of timed light levels for six channels, shows it in a list and a chart, and
 * sends it over TCP to every address given through setLPSIp. onCreate loads the schedule and posts
 * REFRESH_LPS_LIST; the handler then binds mLpsBeans to the adapter and chart. The add and minus
 * buttons and returned detail edits change mLpsBeans in place and redraw. Save stores the list,
 * sends B11104 and finishes the activity. Review sends B11106 with "00" and animates a
 * timer-driven preview, which setTimerCancel or onPause stops by sending "01".
 */
package com.galritia.lightcontroller.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class GalritiaLPSFragment extends Fragment implements OnClickListener {
	/**
	 * Message code posted to mHandler to rebind mLpsBeans to the list and chart; the handler
	 * ignores any other code.
	 */
	private static final int REFRESH_LPS_LIST = 10086;
	private SharedPreferences sp;
	private Editor edit;
	private View lpsView;
	private ImageView chBSign;
	private ImageView chCSign;
	private ImageView chDSign;
	private ImageView chESign;
	private ImageView chFSign;
	private Button lpsAddBtn;
	private String ipGetInent;
	private ProgressBar mProgressbar;
	/**
	 * Controller addresses set by setLPSIp. Save, review and cancel loop over its length, so it
	 * must be set before any of them runs.
	 */
	private String[] mIp;
	private Timer mTimer;
	private ListView lpsListview;
	private Button lpsSaveBtn;
	private Button lpsMinusBtn;
	private Button lpsReviewBtn;
	private Button lpsReviewBtnPlus;
	private GalritiaTimeListAdapter mAdapter;
	/**
	 * Reversed copy of the schedule used by the preview; the timer consumes it from the front.
	 */
	private ArrayList<GalritiaListBean> mReviewBeans = new ArrayList<GalritiaListBean>();
	private GalritiaLightChartView lpsLightChartView;
	private GalritiaLightLineView mLightLineView;
	/**
	 * The schedule being edited. refreshData's database branch and setTimeList replace this
	 * reference rather than filling the existing list.
	 */
	private ArrayList<GalritiaListBean> mLpsBeans = new ArrayList<GalritiaListBean>();

	public void setLPSIp(String[] ip) {
		mIp = ip;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getActivity().getSharedPreferences("main_shared",
				Context.MODE_PRIVATE);
		edit = sp.edit();
		// Address from the launching intent, handed only to the adapter.
		ipGetInent = getActivity().getIntent().getStringExtra("ip");
		Log.i("yy", "ipGetInent = " + ipGetInent);
		mHelper = new GalritiaDatabaseOpenHelper(getActivity());
		refreshData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		lpsView = inflater.inflate(R.layout.galritia_fragment_time_lps_sps,
				container, false);
		initsignColor();
		initLPSLightrChartControl();
		TextView header_text = (TextView) lpsView
				.findViewById(R.id.galritia_header_txt);
		header_text.setText(R.string.galritia_time_lps_bottom_btn);
		lpsView.findViewById(R.id.galritia_header_back_img).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getActivity().finish();
					}
				});
		return lpsView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Preview position, compared with Utils.getBeanTime values. It is progress * 480 / 2000 in
	 * integer math, so progress 10 gives 2 and progress 100 gives 24.
	 */
	private int distance = 0;

	/**
	 * Puts the bean returned under "details_data" at "details_position" and redraws. A missing
	 * position gives -1 and leaves the list unchanged. requestCode and resultCode are not checked.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			int position = data.getIntExtra("details_position", -1);
			GalritiaListBean bean = (GalritiaListBean) data
					.getSerializableExtra("details_data");
			if (position != -1) {
				mLpsBeans.remove(position);
				mLpsBeans.add(position, bean);
				mAdapter.setData(mLpsBeans);
				mAdapter.notifyDataSetChanged();
				Utils.setLightChartViewInfos(mLpsBeans, lpsLightChartView);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private GalritiaDatabaseOpenHelper mHelper;

	/**
	 * Swaps in a new list and lets the handler rebind it, so callers need not be on the UI thread.
	 */
	public void setTimeList(ArrayList<GalritiaListBean> beans) {
		mLpsBeans = beans;
		mHandler.sendEmptyMessage(REFRESH_LPS_LIST);
	}

	/**
	 * Uses the built-in resource schedule until a save has set "lps_is_edit". After that it loads
	 * the stored schedule from the database.
	 */
	private void refreshData() {
		mLpsBeans.clear();
		boolean isEdit = sp.getBoolean("lps_is_edit", false);
		if (!isEdit) {
			String[] beginTimes = getActivity().getResources().getStringArray(
					R.array.galritia_lps_time);
			String[] chLights = getActivity().getResources().getStringArray(
					R.array.galritia_lps_data);
			// galritia_lps_time and galritia_lps_data are read by the same index, so galritia_lps_data
			// needs at least as many entries as galritia_lps_time.
			for (int i = 0; i < beginTimes.length; i++) {
				GalritiaListBean mLpsBean = new GalritiaListBean();
				mLpsBean.type = Utils.LPS_TYPE;
				mLpsBean.beginTime = beginTimes[i];
				// Each data entry must hold at least six ";"-separated integers. Fewer fields
				// throw ArrayIndexOutOfBoundsException, and non-numeric fields throw
				// NumberFormatException.
				String[] mCurrentLights = chLights[i].split(";");
				mLpsBean.lightChA = Integer.parseInt(mCurrentLights[0]);
				mLpsBean.lightChB = Integer.parseInt(mCurrentLights[1]);
				mLpsBean.lightChC = Integer.parseInt(mCurrentLights[2]);
				mLpsBean.lightChD = Integer.parseInt(mCurrentLights[3]);
				mLpsBean.lightChE = Integer.parseInt(mCurrentLights[4]);
				mLpsBean.lightChF = Integer.parseInt(mCurrentLights[5]);
				mLpsBeans.add(mLpsBean);
			}
		} else {
			GalritiaDataBaseBean bean = (GalritiaDataBaseBean) mHelper.getData(Utils.LPS_TYPE);
			mLpsBeans = Utils.getListBeans(bean);
		}
		// The handler uses lpsListview and lpsLightChartView, so this message must be handled
		// after onCreateView has assigned them.
		mHandler.sendEmptyMessage(REFRESH_LPS_LIST);
	}

	/**
	 * Creates the adapter on the first refresh and only resets its data afterwards, so the
	 * ListView keeps one adapter.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_LPS_LIST:
				Utils.setLightChartViewInfos(mLpsBeans, lpsLightChartView);
				if (mAdapter == null) {
					mAdapter = new GalritiaTimeListAdapter(GalritiaLPSFragment.this,
							getActivity(), mLpsBeans, ipGetInent);
					lpsListview.setAdapter(mAdapter);
				} else {
					mAdapter.setData(mLpsBeans);
					mAdapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Tints the sign images for channels B to F with their schedule colours; no channel A sign is
	 * set here.
	 */
	private void initsignColor() {
		chBSign = (ImageView) lpsView.findViewById(R.id.galritia_time_sign_chb_img);
		chBSign.setColorFilter(getResources().getColor(
				R.color.galritia_schedule_bottom_chb));

		chCSign = (ImageView) lpsView.findViewById(R.id.galritia_time_sign_chc_img);
		chCSign.setColorFilter(getResources().getColor(
				R.color.galritia_schedule_bottom_chc));

		chDSign = (ImageView) lpsView.findViewById(R.id.galritia_time_sign_chd_img);
		chDSign.setColorFilter(getResources().getColor(
				R.color.galritia_schedule_bottom_chd));

		chESign = (ImageView) lpsView.findViewById(R.id.galritia_time_sign_che_img);
		chESign.setColorFilter(getResources().getColor(
				R.color.galritia_schedule_bottom_che));

		chFSign = (ImageView) lpsView.findViewById(R.id.galritia_time_sign_chf_img);
		chFSign.setColorFilter(getResources().getColor(
				R.color.galritia_schedule_bottom_chf));
	}

	/**
	 * Looks up the controls and routes their clicks to this fragment's onClick. The timer download
	 * button is hidden on this screen.
	 */
	private void initLPSLightrChartControl() {
		lpsAddBtn = (Button) lpsView.findViewById(R.id.galritia_time_add_btn);
		lpsMinusBtn = (Button) lpsView.findViewById(R.id.galritia_time_minus_btn);
		lpsReviewBtn = (Button) lpsView.findViewById(R.id.galritia_time_review_btn);
		lpsReviewBtnPlus = (Button) lpsView
				.findViewById(R.id.galritia_time_review_btn_1);
		lpsView.findViewById(R.id.galritia_time_timer_download_btn).setVisibility(
				View.GONE);
		lpsListview = (ListView) lpsView
				.findViewById(R.id.galritia_time_table_content_listview);
		lpsSaveBtn = (Button) lpsView.findViewById(R.id.galritia_time_save_btn);
		lpsAddBtn.setOnClickListener(this);
		lpsMinusBtn.setOnClickListener(this);
		lpsReviewBtn.setOnClickListener(this);
		lpsSaveBtn.setOnClickListener(this);
		lpsReviewBtnPlus.setOnClickListener(this);
		lpsLightChartView = (GalritiaLightChartView) lpsView
				.findViewById(R.id.galritia_time_light_chart);
		mLightLineView = (GalritiaLightLineView) lpsView
				.findViewById(R.id.galritia_time_light_line);
		mProgressbar = (ProgressBar) lpsView
				.findViewById(R.id.galritia_time_review_progressbar);

		// onClick has no case for the progress bar's id, so its clicks fall to default and do
		// nothing.
		mProgressbar.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.galritia_time_add_btn:
			// Adding stops once the list holds exactly 24 entries. The new entry from
			// Utils.getNewBean goes in at index 0.
			if (mLpsBeans.size() != 24) {
				final GalritiaListBean newBean = Utils.getNewBean(mLpsBeans);
				mLpsBeans.add(0, newBean);
				mAdapter.setData(mLpsBeans);
				mAdapter.notifyDataSetChanged();
				Utils.setLightChartViewInfos(mLpsBeans, lpsLightChartView);
			}
			break;
		case R.id.galritia_time_minus_btn:
			// Removes the first entry unless exactly three remain.
			if (mLpsBeans.size() != 3) {
				mLpsBeans.remove(0);
				mAdapter.setData(mLpsBeans);
				mAdapter.notifyDataSetChanged();
				Utils.setLightChartViewInfos(mLpsBeans, lpsLightChartView);
			}
			break;
		case R.id.galritia_time_save_btn:
			// Saving to the database and setting "lps_is_edit" makes refreshData load this
			// schedule next time instead of the resource defaults.
			Utils.saveTimeData(mLpsBeans, mHelper, Utils.LPS_TYPE);
			edit.putBoolean("lps_is_edit", true);
			edit.putInt("current_type", Utils.LPS_TYPE);
			edit.commit();
			// Sends on one new thread per address, because network calls cannot run on the UI
			// thread. Each thread builds its message from mLpsBeans when it runs.
			for (int i = 0; i < mIp.length; i++) {
				final String ip = mIp[i];
				new Thread() {
					@Override
					public void run() {
						String sendMsg = Utils.getTimerTCPMsg(mLpsBeans);
						Log.i("yy", "lps.sendMsg=" + sendMsg);
						TCP.sendTcpMsg(ip, Utils.PORT, "B11104", sendMsg);
					}
				}.start();
			}
			// Sets a flag in the shared preferences before the activity finishes.
			edit.putBoolean("tcp_down_load_refresh", true);
			edit.commit();
			getActivity().finish();
			break;
		case R.id.galritia_time_review_btn:
			// Copies the schedule in reverse order, so the preview consumes mLpsBeans' last entry
			// first.
			mReviewBeans.clear();
			for (int i = mLpsBeans.size() - 1; i >= 0; i--) {
				mReviewBeans.add(mLpsBeans.get(i));
			}
			// The start message ("00") is built once and shared by all sender threads.
			final String sendMsg = Utils.getTimerReviewTCPMsg(mReviewBeans,"00");
			for (int i = 0; i < mIp.length; i++) {
				final String ip = mIp[i];
				new Thread() {
					@Override
					public void run() {
						TCP.sendTcpMsg(ip, Utils.PORT, "B11106", sendMsg);
					}
				}.start();
			}
			mLightLineView.setVisibility(View.VISIBLE);
			mProgressbar.setVisibility(View.VISIBLE);
			mProgressbar.setProgress(0);
			lpsReviewBtn.setVisibility(View.GONE);
			lpsReviewBtnPlus.setVisibility(View.VISIBLE);
			mTimer = new Timer();
			// Ticks every 480 ms from now. Each tick adds 1 to the progress, so a full preview
			// lasts 100 ticks, about 48 seconds.
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the timer's own thread, so progress and view changes are
					// posted to the UI thread.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mProgressbar.getProgress() < 100) {
								mProgressbar.incrementProgressBy(1);
								if (mReviewBeans.size() > 0) {
									distance = mProgressbar.getProgress() * 480
											/ 2000;
									GalritiaListBean listBean = mReviewBeans
											.get(0);
									float begin = Utils.getBeanTime(listBean);
									// Once distance passes the front entry's time, the line moves
									// to that time and the entry is dropped. At most one entry is
									// consumed per tick.
									if (begin - distance < 0) {
										mLightLineView.setMoveDistance(begin);
										mReviewBeans.remove(0);
									}
								}
							} else {
								// The review button becomes visible inside this branch, so later
								// ticks queued before the cancel do not stop the preview twice.
								if (!lpsReviewBtn.isShown()) {
									lpsReviewBtn.setVisibility(View.VISIBLE);
									lpsReviewBtnPlus.setVisibility(View.GONE);
									setTimerCancel();
								}
							}
						}
					});
				}
			}, 0, 480);
			break;
		case R.id.galritia_time_review_btn_1:
			lpsReviewBtn.setVisibility(View.VISIBLE);
			lpsReviewBtnPlus.setVisibility(View.GONE);
			setTimerCancel();
			break;
		default:
			break;
		}
	}

	/**
	 * Stops the timer if one exists and sends the "01" stop message to every address. It sends
	 * this even when no preview was running. It then resets distance, the progress bar and the
	 * line view.
	 */
	private void setTimerCancel() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		final String sendMsg = Utils.getTimerReviewTCPMsg(mReviewBeans, "01");
		for (int i = 0; i < mIp.length; i++) {
			final String ip = mIp[i];
			new Thread() {
				@Override
				public void run() {
					TCP.sendTcpMsg(ip, Utils.PORT, "B11106", sendMsg);
				}
			}.start();
		}
		distance = 0;
		mProgressbar.setProgress(0);
		mLightLineView.setMoveDistance(0);
		mLightLineView.setVisibility(View.GONE);
		mProgressbar.setVisibility(View.INVISIBLE);
		lpsReviewBtn.setVisibility(View.VISIBLE);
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
				new Thread() {
					@Override
					public void run() {
						TCP.sendTcpMsg(ip, Utils.PORT, "B11106", sendMsg);
					}
				}.start();
			}
			mTimer = null;
			mLightLineView.setVisibility(View.GONE);
			mProgressbar.setVisibility(View.INVISIBLE);
			lpsReviewBtn.setVisibility(View.VISIBLE);
			lpsReviewBtnPlus.setVisibility(View.GONE);
		}
		super.onPause();
	}
}
