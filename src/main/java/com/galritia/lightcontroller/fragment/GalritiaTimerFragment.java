/*
 * Edits a day schedule of light levels for six channels (A to F), shows it as a list and a chart,
 * and sends it to one or more controllers over TCP. onCreate fills mTimerBeans from resource
 * defaults or the database and posts REFRESH_TIMER_LIST, and the handler then builds the adapter
 * and chart from the views that onCreateView found. Button clicks change mTimerBeans and redraw
 * the list and chart. Save, review and download need setTimerIp to have been called first, because
 * they read mIp or ipGetData. Download runs as a chain of requests whose replies come back to
 * mHandler one by one.
 */
package com.galritia.lightcontroller.fragment;

import android.app.AlertDialog;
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

public class GalritiaTimerFragment extends Fragment implements View.OnClickListener {

	private View timerView;
	private static final boolean IS_TEST = false;
	/**
	 * Holds the "time_is_edit" flag, which picks where refreshData loads from, and "current_type";
	 * save writes both.
	 */
	private SharedPreferences sp;

	// timer window view
	private ListView timerListview;
	/**
	 * The working schedule, shared by the list, the chart and the adapter. Several paths replace
	 * this reference instead of changing it in place, so each of them hands the new list to the
	 * adapter again.
	 */
	private ArrayList<GalritiaListBean> mTimerBeans = new ArrayList<GalritiaListBean>();
	/**
	 * A reversed copy of the schedule that review playback uses up from the front while the
	 * progress bar advances.
	 */
	private ArrayList<GalritiaListBean> mReviewBeans = new ArrayList<GalritiaListBean>();

	private ImageView chBSign, chCSign, chDSign, chESign, chFSign;
	private Button timerAddBtn, timerMinusBtn, timerReviewBtn, timerReviewBtnPlus, timerDownloadBtn,
			timerSaveBtn;
	private ProgressBar mProgressbar;

	private GalritiaLightChartView timerLightChartView;
	private GalritiaLightLineView mLightLineView;

	/**
	 * Every controller address; save and review send to each one.
	 */
	private String[] mIp;
	/**
	 * The first address from setTimerIp; download reads only this controller.
	 */
	private String ipGetData;
	/**
	 * The "ip" extra from the hosting activity's intent, which is passed on to the list adapter.
	 */
	private String ipGetInent;
	private final static int REFRESH_TIMER_LIST = 10086;

	private GalritiaDatabaseOpenHelper mHelper;
	private SharedPreferences.Editor edit;
	private ProgressBar mDownLoadWaitProgress;
	private GalritiaTimeListAdapter mAdapter;

	public void setTimerIp(String[] ip) {
		this.mIp = ip;
		// mIp must hold at least one element, because entry 0 is taken as the download target.
		ipGetData = mIp[0];
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getActivity().getSharedPreferences("main_shared", Context.MODE_PRIVATE);

		ipGetInent = getActivity().getIntent().getStringExtra("ip");
		Log.i("yy", "ipGetInent = " + ipGetInent);
		edit = sp.edit();
		mHelper = new GalritiaDatabaseOpenHelper(getActivity());

		// The refresh is posted to mHandler, not run here, so it is handled after the current
		// main-thread work returns. The handler needs timerListview and timerLightChartView, which
		// onCreateView sets.
		refreshData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		timerView = inflater.inflate(R.layout.galritia_fragment_time_lps_sps, container, false);

		mDownLoadWaitProgress = (ProgressBar) timerView.findViewById(R.id.galritia_time_wait_download);
		initsignColor();
		initTimerLightrChartControl();

		((TextView) timerView.findViewById(R.id.galritia_header_txt))
				.setText(R.string.galritia_time_timer_bottom_btn);
		timerView.findViewById(R.id.galritia_header_back_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		return timerView;
	}

	/**
	 * Rebuilds mTimerBeans from the defaults or the database and then posts a redraw.
	 */
	private void refreshData() {
		mTimerBeans.clear();
		// Until the user saves once, the defaults come from paired resource arrays. Entry i in
		// galritia_timer_time goes with entry i in galritia_timer_data, and each data entry must hold
		// six ';'-separated integers, one for each channel A to F.
		boolean isEdit = sp.getBoolean("time_is_edit", false);
		if (!isEdit) {
			String[] beginTimes = getActivity().getResources().getStringArray(R.array.galritia_timer_time);
			String[] chLights = getActivity().getResources().getStringArray(R.array.galritia_timer_data);
			for (int i = 0; i < beginTimes.length; i++) {
				GalritiaListBean mTimerBean = new GalritiaListBean();
				mTimerBean.type = Utils.TIMER_TYPE;

				mTimerBean.beginTime = beginTimes[i];
				String[] mCurrentLights = chLights[i].split(";");
				mTimerBean.lightChA = Integer.parseInt(mCurrentLights[0]);
				mTimerBean.lightChB = Integer.parseInt(mCurrentLights[1]);
				mTimerBean.lightChC = Integer.parseInt(mCurrentLights[2]);
				mTimerBean.lightChD = Integer.parseInt(mCurrentLights[3]);
				mTimerBean.lightChE = Integer.parseInt(mCurrentLights[4]);
				mTimerBean.lightChF = Integer.parseInt(mCurrentLights[5]);
				mTimerBeans.add(mTimerBean);
			}
		} else {
			// Once the schedule has been saved, it is read back from the database under the timer
			// type and turned into list beans.
			GalritiaDataBaseBean bean = (GalritiaDataBaseBean) mHelper.getData(Utils.TIMER_TYPE);
			mTimerBeans = Utils.getListBeans(bean);
		}
		mHandler.sendEmptyMessage(REFRESH_TIMER_LIST);
	}

	/**
	 * Replaces the whole schedule from outside and redraws it through the handler.
	 */
	public void setTimeList(ArrayList<GalritiaListBean> beans) {
		this.mTimerBeans = beans;
		mHandler.sendEmptyMessage(REFRESH_TIMER_LIST);
	}

	private void initsignColor() {

		chBSign = (ImageView) timerView.findViewById(R.id.galritia_time_sign_chb_img);
		chBSign.setColorFilter(getResources().getColor(R.color.galritia_schedule_bottom_chb));
		chCSign = (ImageView) timerView.findViewById(R.id.galritia_time_sign_chc_img);
		chCSign.setColorFilter(getResources().getColor(R.color.galritia_schedule_bottom_chc));
		chDSign = (ImageView) timerView.findViewById(R.id.galritia_time_sign_chd_img);
		chDSign.setColorFilter(getResources().getColor(R.color.galritia_schedule_bottom_chd));
		chESign = (ImageView) timerView.findViewById(R.id.galritia_time_sign_che_img);
		chESign.setColorFilter(getResources().getColor(R.color.galritia_schedule_bottom_che));
		chFSign = (ImageView) timerView.findViewById(R.id.galritia_time_sign_chf_img);
		chFSign.setColorFilter(getResources().getColor(R.color.galritia_schedule_bottom_chf));
	}

	private void initTimerLightrChartControl() {
		timerAddBtn = (Button) timerView.findViewById(R.id.galritia_time_add_btn);
		timerMinusBtn = (Button) timerView.findViewById(R.id.galritia_time_minus_btn);
		timerReviewBtn = (Button) timerView.findViewById(R.id.galritia_time_review_btn);
		timerReviewBtnPlus = (Button) timerView.findViewById(R.id.galritia_time_review_btn_1);
		timerDownloadBtn = (Button) timerView.findViewById(R.id.galritia_time_timer_download_btn);
		timerListview = ((ListView) timerView.findViewById(R.id.galritia_time_table_content_listview));
		timerSaveBtn = (Button) timerView.findViewById(R.id.galritia_time_save_btn);

		timerAddBtn.setOnClickListener(this);
		timerMinusBtn.setOnClickListener(this);
		timerReviewBtn.setOnClickListener(this);
		timerReviewBtnPlus.setOnClickListener(this);
		timerDownloadBtn.setOnClickListener(this);
		timerSaveBtn.setOnClickListener(this);

		timerLightChartView = ((GalritiaLightChartView) timerView.findViewById(R.id.galritia_time_light_chart));
		mLightLineView = ((GalritiaLightLineView) timerView.findViewById(R.id.galritia_time_light_line));
		mProgressbar = ((ProgressBar) timerView.findViewById(R.id.galritia_time_review_progressbar));
	}

	/**
	 * Takes the edited row back from the details screen and puts it at its old index. The extra
	 * "details_data" must be present, because its beginTime is logged before the position is
	 * checked.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			int position = data.getIntExtra("details_position", -1);
			GalritiaListBean bean = (GalritiaListBean) data.getSerializableExtra("details_data");
			Log.i("yy", "onActivityResult.BeginTime = " + bean.beginTime);

			// A position of -1 means the result carried no index, so nothing is replaced.
			if (position != -1) {
				mTimerBeans.remove(position);
				mTimerBeans.add(position, bean);
				mAdapter.setData(mTimerBeans);
				mAdapter.notifyDataSetChanged();
				Utils.setLightChartViewInfos(mTimerBeans, timerLightChartView);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.galritia_time_save_btn:
			// The save button has two roles, chosen by its current label. With the save label it
			// stores and sends the schedule. With any other label it deletes rows.
			if (timerSaveBtn.getText().equals(getResources().getString(R.string.galritia_time_timer_save_btn))) {
				// Stores the schedule and sets the flag, so later refreshData calls load from the
				// database and not from the resource defaults.
				Utils.saveTimeData(mTimerBeans, mHelper, Utils.TIMER_TYPE);
				edit.putBoolean("time_is_edit", true);
				edit.putInt("current_type", Utils.TIMER_TYPE);
				edit.commit();
				// Each controller gets its own thread that sends the same schedule under code
				// "B11104".
				for (int i = 0; i < mIp.length; i++) {
					final String ip = mIp[i];
					new Thread() {
						@Override
						public void run() {
							String sendMsg = Utils.getTimerTCPMsg(mTimerBeans);
							Log.i("yy", "timer.sendMsg=" + sendMsg);
							TCP.sendTcpMsg(ip, Utils.PORT, "B11104", sendMsg);
						}
					}.start();
				}
				getActivity().finish();
			} else {
				// The rows to delete are the adapter's static selection set. When that set is
				// empty, only the first row is removed.
				if (GalritiaTimeListAdapter.beans.size() == 0) {
					mTimerBeans.remove(0);
				} else {
					for (int i = 0; i < GalritiaTimeListAdapter.beans.size(); i++) {
						mTimerBeans.remove(GalritiaTimeListAdapter.beans.get(i));
					}
				}
				// The selection is cleared so the next delete does not remove the same rows again.
				GalritiaTimeListAdapter.beans.clear();
				mAdapter.setData(mTimerBeans);
				mAdapter.notifyDataSetChanged();
				Utils.setLightChartViewInfos(mTimerBeans, timerLightChartView);
			}
			break;
		case R.id.galritia_time_add_btn:
			// Adding stops at 24 rows. The new row goes at index 0 and is built from the current
			// list.
			if (mTimerBeans.size() != 24) {
				GalritiaListBean newBean = Utils.getNewBean(mTimerBeans);
				mTimerBeans.add(0, newBean);
				mAdapter.setData(mTimerBeans);
				mAdapter.notifyDataSetChanged();
				Utils.setLightChartViewInfos(mTimerBeans, timerLightChartView);
			}
			break;
		case R.id.galritia_time_minus_btn:
			// Deleting only runs when more than three rows exist. A selection of several rows can
			// still remove more than one at a time.
			if (mTimerBeans.size() > 3) {
				if (GalritiaTimeListAdapter.beans.size() == 0) {
					mTimerBeans.remove(0);
				} else {
					for (int i = 0; i < GalritiaTimeListAdapter.beans.size(); i++) {
						mTimerBeans.remove(GalritiaTimeListAdapter.beans.get(i));
					}
				}
				GalritiaTimeListAdapter.beans.clear();
				mAdapter.setData(mTimerBeans);
				mAdapter.notifyDataSetChanged();
				Utils.setLightChartViewInfos(mTimerBeans, timerLightChartView);
			}
			break;
		case R.id.galritia_time_review_btn:
			mReviewBeans.clear();
			// mReviewBeans is filled in reverse order, so the last row of the schedule is the
			// first one playback checks.
			for (int i = mTimerBeans.size() - 1; i >= 0; i--) {
				mReviewBeans.add(mTimerBeans.get(i));
			}

			// Flag "00" starts the preview on each controller, and setTimerCancel later sends "01"
			// to stop it.
			final String sendMsg = Utils.getTimerReviewTCPMsg(mReviewBeans, "00");
			for (int i = 0; i < mIp.length; i++) {
				final String ip = mIp[i];
				new Thread() {
					@Override
					public void run() {
						Log.i("yy", "sendMsg = " + sendMsg);
						TCP.sendTcpMsg(ip, Utils.PORT, "B11106", sendMsg);
					}
				}.start();
			}
			mLightLineView.setVisibility(View.VISIBLE);
			mProgressbar.setVisibility(View.VISIBLE);
			mProgressbar.setProgress(0);
			timerReviewBtn.setVisibility(View.GONE);
			timerReviewBtnPlus.setVisibility(View.VISIBLE);
			mTimer = new Timer();

			// The timer fires every 480 ms (20 × 24) with no delay before the first tick. At one
			// percent per tick, a full run takes 100 ticks, about 48 seconds.
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Each tick hops to the UI thread, because it changes views.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Hiding the fragment stops playback and sends the stop message.
							if (isHidden()) {
								setTimerCancel();
							}
							if (mProgressbar.getProgress() < 100) {

								mProgressbar.incrementProgressBy(1);
								if (mReviewBeans.size() > 0) {

									// Converts progress into elapsed time with integer division:
									// progress × 480 / 2000. For example, 5 gives 2400 / 2000 = 1,
									// 50 gives 12, and 100 gives 24. distance therefore goes up by
									// 1 about every four to five ticks.
									distance = mProgressbar.getProgress() * 24 * 20 / 2000;

									// Only the head row is checked, so at most one row is used per
									// tick. A row is reached only after every row before it has
									// been removed.
									GalritiaListBean listBean = mReviewBeans.get(0);
									float begin = Utils.getBeanTime(listBean);
									// When elapsed time passes this row's begin time, the line
									// view moves to the begin time and the row is dropped.
									if (begin - distance < 0) {
										mLightLineView.setMoveDistance(begin);
										mReviewBeans.remove(0);
									}
								}
							} else {
								// After 100%, the next tick finds the review button still hidden,
								// so it shows the button again and stops playback. Playback is
								// stopped only once.
								if (!timerReviewBtn.isShown()) {
									timerReviewBtn.setVisibility(View.VISIBLE);
									timerReviewBtnPlus.setVisibility(View.GONE);
									setTimerCancel();
								}
							}
						}
					});
				}
			}, 0, 20 * 24);

			break;
		// The second review button stops playback early.
		case R.id.galritia_time_review_btn_1:
			timerReviewBtn.setVisibility(View.VISIBLE);
			timerReviewBtnPlus.setVisibility(View.GONE);
			setTimerCancel();
			break;
		case R.id.galritia_time_timer_download_btn:
			mDownLoadWaitProgress.setVisibility(View.VISIBLE);
			// Starts the block download with a fresh buffer. The button stays disabled until the
			// last block arrives.
			mTcpResopnse = new StringBuilder();
			new Thread() {
				@Override
				public void run() {
					TCP.sendTcpMsgResponse(getActivity(), ipGetData, Utils.PORT, "B21100", null, mHandler);
				}
			}.start();
			timerDownloadBtn.setEnabled(false);
			break;
		}
	}

	/**
	 * Stops the review timer and tells each controller to end the preview with flag "01". It then
	 * resets distance, progress and the line view. mTimer is set to null, so onDestroy does not
	 * send the stop message a second time.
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
		timerReviewBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs on the main thread. It gathers download replies, redraws the schedule and shows
	 * messages from the TCP helper.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The download is a chain of twelve requests, from "B21100" to "BD1100". Each reply
			// names the request it answers in msg.obj. The handler adds the reply to the buffer
			// and then sends the next code on a new thread. The order matters, because only the
			// first reply resets the buffer and only the last one parses it.
			case Utils.TCP_RESPONSE:
				// each response is collected and triggers the request for the next block
				String response = msg.getData().getString("tcp_response_extra");
				if ("B21100".equals(msg.obj)) {
					// The first reply starts a new buffer, so data from an earlier download that
					// did not finish is thrown away.
					mTcpResopnse = new StringBuilder();
					mTcpResopnse.append(response);
					new Thread() {
						@Override
						public void run() {
							TCP.sendTcpMsgResponse(getActivity(), ipGetData, Utils.PORT,
									"B31100", null, mHandler);
						}
					}.start();
				} else if ("B31100".equals(msg.obj)) {
					mTcpResopnse.append(response);
					new Thread() {
						@Override
						public void run() {
							TCP.sendTcpMsgResponse(getActivity(), ipGetData, Utils.PORT,
									"B41100", null, mHandler);
						}
					}.start();
				} else if ("B41100".equals(msg.obj)) {
					mTcpResopnse.append(response);
					new Thread() {
						@Override
						public void run() {
							TCP.sendTcpMsgResponse(getActivity(), ipGetData, Utils.PORT,
									"B51100", null, mHandler);
						}
					}.start();
				} else if ("B51100".equals(msg.obj)) {
					mTcpResopnse.append(response);
					new Thread() {
						@Override
						public void run() {
							TCP.sendTcpMsgResponse(getActivity(), ipGetData, Utils.PORT,
									"B61100", null, mHandler);
						}
					}.start();
				} else if ("B61100".equals(msg.obj)) {
					mTcpResopnse.append(response);
					new Thread() {
						@Override
						public void run() {
							TCP.sendTcpMsgResponse(getActivity(), ipGetData, Utils.PORT,
									"B71100", null, mHandler);
						}
					}.start();
				} else if ("B71100".equals(msg.obj)) {
					mTcpResopnse.append(response);
					new Thread() {
						@Override
						public void run() {
							TCP.sendTcpMsgResponse(getActivity(), ipGetData, Utils.PORT,
									"B81100", null, mHandler);
						}
					}.start();
				} else if ("B81100".equals(msg.obj)) {
					mTcpResopnse.append(response);
					new Thread() {
						@Override
						public void run() {
							TCP.sendTcpMsgResponse(getActivity(), ipGetData, Utils.PORT,
									"B91100", null, mHandler);
						}
					}.start();
				} else if ("B91100".equals(msg.obj)) {
					mTcpResopnse.append(response);
					new Thread() {
						@Override
						public void run() {
							TCP.sendTcpMsgResponse(getActivity(), ipGetData, Utils.PORT,
									"BA1100", null, mHandler);
						}
					}.start();
				} else if ("BA1100".equals(msg.obj)) {
					mTcpResopnse.append(response);
					new Thread() {
						@Override
						public void run() {
							TCP.sendTcpMsgResponse(getActivity(), ipGetData, Utils.PORT,
									"BB1100", null, mHandler);
						}
					}.start();
				} else if ("BB1100".equals(msg.obj)) {
					mTcpResopnse.append(response);

					new Thread() {
						@Override
						public void run() {
							TCP.sendTcpMsgResponse(getActivity(), ipGetData, Utils.PORT,
									"BC1100", null, mHandler);
						}
					}.start();
				} else if ("BC1100".equals(msg.obj)) {
					mTcpResopnse.append(response);
					new Thread() {
						@Override
						public void run() {
							TCP.sendTcpMsgResponse(getActivity(), ipGetData, Utils.PORT,
									"BD1100", null, mHandler);
						}
					}.start();
				} else if ("BD1100".equals(msg.obj)) {
					// The last block is in. The whole buffer is parsed into a new schedule, the
					// wait indicator is hidden and the button is enabled again.
					mDownLoadWaitProgress.setVisibility(View.GONE);
					mTcpResopnse.append(response);
					timerDownloadBtn.setEnabled(true);
					mTimerBeans = Utils.formatTimerTcpResponse(this, mTcpResopnse.toString());

					mHandler.sendEmptyMessage(REFRESH_TIMER_LIST);
				}
				break;
			case REFRESH_TIMER_LIST:
				// Draws the chart first. On the first refresh it creates the adapter and attaches
				// it to the list, and after that it only swaps in the current list.
				Utils.setLightChartViewInfos(mTimerBeans, timerLightChartView);

				if (mAdapter == null) {
					mAdapter = new GalritiaTimeListAdapter(GalritiaTimerFragment.this, getActivity(),
							mTimerBeans, ipGetInent);
					timerListview.setAdapter(mAdapter);
				} else {
					mAdapter.setData(mTimerBeans);
					mAdapter.notifyDataSetChanged();
				}

				break;

			// Shows the string in msg.obj in an alert dialog.
			case 1000000:
				new AlertDialog.Builder(getActivity()).setMessage((String) msg.obj).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Elapsed preview time from the formula in the review tick. It is reset to 0 when playback
	 * stops.
	 */
	private int distance = 0;
	/**
	 * Holds the download replies in request order until the last block is parsed.
	 */
	private StringBuilder mTcpResopnse = new StringBuilder();

	/**
	 * Not null only while review playback is running.
	 */
	private Timer mTimer;

	@Override
	public void onDestroy() {
		// If playback is still running when the fragment is destroyed, the timer is cancelled and
		// each controller is told to end the preview.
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
		}
		super.onDestroy();
	}

}
