/*
 * Backs an editable schedule list where each row shows a reversed index, a begin time and six
 * channel values formatted by Utils. Tapping the number toggles the row in the static deletion set
 * beans. Tapping the time opens a 24-hour picker, rewrites the bean's time, re-sorts the list and
 * hands the result of Utils.getSortList to the hosting fragment through setTimeList. Tapping the
 * row opens GalritiaManualActivity for a result through the fragment. setPositionSelected keeps
 * one row flagged isSelected and redraws the list, and getView restyles each row from the bean
 * flags.
 */
package com.galritia.lightcontroller.adapter;

import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seltavik.lightcontroller.R;
import com.galritia.lightcontroller.GalritiaManualActivity;
import com.galritia.lightcontroller.data.GalritiaListBean;
import com.galritia.lightcontroller.fragment.GalritiaLPSFragment;
import com.galritia.lightcontroller.fragment.GalritiaSPSFragment;
import com.galritia.lightcontroller.fragment.GalritiaTimerFragment;
import com.galritia.lightcontroller.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Editable time table. Each row can be marked for deletion, retimed with a picker, or opened in
 * GalritiaManualActivity for detail editing.
 */
public class GalritiaTimeListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Holds the caller's list reference, and the listeners below change the beans inside it
	 * directly.
	 */
	private ArrayList<GalritiaListBean> mBeanLists = new ArrayList<GalritiaListBean>();
	private LayoutInflater inflater;
	private String mIp;
	private Fragment mFragment;

	/**
	 * Static, so every adapter instance shares these deletion marks and they outlive any one
	 * adapter; this class never clears the set.
	 */
	public static ArrayList<GalritiaListBean> beans = new ArrayList<GalritiaListBean>();

	public GalritiaTimeListAdapter(Fragment fragment, Context context, ArrayList<GalritiaListBean> beanLists, String ip) {
		super();
		mIp = ip;
		mContext = context;
		setData(beanLists);
		mFragment = fragment;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Fills each bean's numeric begin from its beginTime string because compareTo orders beans by
	 * begin alone; the caller's beans are changed in place.
	 */
	public void setData(ArrayList<GalritiaListBean> beanLists) {
		if (beanLists != null) {
			mBeanLists = beanLists;
			for (GalritiaListBean bean : beanLists) {
				bean.begin = Utils.formatStringTime(bean.beginTime);
			}
		} else {
			mBeanLists = new ArrayList<GalritiaListBean>();
		}
	}

	@Override
	public int getCount() {
		return mBeanLists == null ? 0 : mBeanLists.size();
	}

	@Override
	public Object getItem(int position) {
		return mBeanLists == null ? null : mBeanLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		convertView = inflater.inflate(R.layout.galritia_time_table_item_layout,
				null);
		final TextView mNumberText = (TextView) convertView
				.findViewById(R.id.galritia_time_table_number_txt);
		final TextView mTimeText = (TextView) convertView
				.findViewById(R.id.galritia_time_table_time_txt);
		View timerItemView = convertView
				.findViewById(R.id.galritia_timer_table_item);
		final GalritiaListBean bean = mBeanLists.get(position);

		convertView.findViewById(R.id.galritia_time_table_number_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A second tap on a marked row removes its mark. Removal is by identity, since
				// GalritiaListBean does not override equals.
				if (bean.isSelectDelete) {
					bean.isSelectDelete = false;
					mNumberText.setTextColor(Color.WHITE);
					mNumberText.setBackgroundResource(R.drawable.galritia_timer_table_item_bg);
					beans.remove(bean);
				} else {
					// A row can be marked only while more than three rows would stay unmarked. For
					// example, with 6 rows and 2 marked, 6 - 2 = 4 > 3, so a third can be marked;
					// after that 6 - 3 = 3 blocks a fourth. The count uses the shared static set.
					if (mBeanLists.size() - beans.size() > 3) {
						bean.isSelected = false;
						beans.add(bean);
						bean.isSelectDelete = true;
						mNumberText.setTextColor(Color.YELLOW);
						mNumberText.setBackgroundResource(R.drawable.galritia_timer_table_item_bg_choose);
					}
				}
				
			}
		});
		
		// The view is inflated fresh each time, so the deletion styling has to be restored from
		// the bean on every call.
		if (bean.isSelectDelete) {
			mNumberText.setTextColor(Color.YELLOW);
			mNumberText.setBackgroundResource(R.drawable.galritia_timer_table_item_bg_choose);
		} else {
			mNumberText.setTextColor(Color.WHITE);
			mNumberText.setBackgroundResource(R.drawable.galritia_timer_table_item_bg);
		}
		
		// Rows are numbered in reverse: with 5 rows, position 0 shows "5" and position 4 shows
		// "1".
		mNumberText.setText(String.valueOf(mBeanLists.size() - position));
		mTimeText.setText(bean.beginTime);
		/**
		 * 设置时间
		 */
		mTimeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setPositionSelected(position);
				// The picker opens at the current clock time, not at the row's stored time.
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				new TimePickerDialog(mContext,
						new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view, int hour,
									int minute) {
								float time = hour + minute / 60.0f;
								Utils.setTimeText(mTimeText, hour, minute);
								// The string is read back from the text view, so the format of
								// beginTime is whatever Utils.setTimeText wrote. begin is then
								// recomputed so the sort below sees the new time.
								bean.beginTime = mTimeText.getText().toString();
								bean.begin = Utils.formatStringTime(bean.beginTime);
								// Sorts the list in place. The positions captured by the listeners
								// of rows already built refer to the order before the sort until
								// those rows are redrawn.
								Collections.sort(mBeanLists);
								ArrayList<GalritiaListBean> mTmpList = Utils.getSortList(mBeanLists);
								// Only these three fragment types receive the re-sorted list; any
								// other host gets nothing.
								if (mFragment instanceof GalritiaTimerFragment) {
									((GalritiaTimerFragment)mFragment).setTimeList(mTmpList);
								} else if (mFragment instanceof GalritiaLPSFragment) {
									((GalritiaLPSFragment)mFragment).setTimeList(mTmpList);
								} else if (mFragment instanceof GalritiaSPSFragment) {
									((GalritiaSPSFragment)mFragment).setTimeList(mTmpList);
								}
							}
						}, hour, minute, true).show();
			}
		});
		timerItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening a row for editing also removes its deletion mark.
				bean.isSelectDelete = false;
				beans.remove(bean);
				setPositionSelected(position);
				Intent intent = new Intent(mContext, GalritiaManualActivity.class);
				intent.putExtra("details_mode", true);
				// The bean travels as a Serializable extra, so the activity receives its own
				// deserialized copy rather than this instance.
				intent.putExtra("details_data", bean);
				intent.putExtra("ip", mIp);
				intent.putExtra("is_detail_extra", true);
				intent.putExtra("details_position", position);
				// REQUEST_DETAIL must match what the hosting fragment checks in
				// onActivityResult. details_position is the position before any re-sort.
				mFragment.startActivityForResult(intent, Utils.REQUEST_DETAIL);
			}
		});

		// This block runs after the deletion styling, so the text colour set here replaces the one
		// set above. A selected row also gets the edited background.
		mTimeText.setSelected(bean.isSelected);
		timerItemView.setSelected(bean.isSelected);
		mNumberText.setSelected(bean.isSelected);
		if (bean.isSelected) {
			int color = mContext.getResources().getColor(
					R.color.galritia_timer_table_item_background_color);
			mNumberText.setTextColor(color);
			mNumberText
					.setBackgroundResource(R.drawable.galritia_timer_table_item_bg_editted);
		} else {
			int color = mContext.getResources().getColor(
					R.color.galritia_timer_table_content_color_unselected);
			mNumberText.setTextColor(color);
		}
		formatLightChText(convertView, bean);

		return convertView;
	}

	private void setPositionSelected(int position) {
		// Leaves exactly one row selected when position is in range, and none when it is not.
		// notifyDataSetChanged then rebuilds the visible rows through getView.
		for (int i = 0; i < mBeanLists.size(); i++) {
			if (i == position) {
				mBeanLists.get(i).isSelected = true;
			} else {
				mBeanLists.get(i).isSelected = false;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * 根据通道值，格式化列表中各通道值的显示
	 * 
	 * @param convertView
	 * @param bean
	 */
	private void formatLightChText(View convertView, GalritiaListBean bean) {
		// Looks up the six channel views in this item's layout and fills each from the matching
		// bean field, with the display format decided by Utils.getFormatChText.
		TextView mChaText = (TextView) convertView
				.findViewById(R.id.galritia_timer_table_cha_txt);
		TextView mChbText = (TextView) convertView
				.findViewById(R.id.galritia_timer_table_chb_txt);
		TextView mChcText = (TextView) convertView
				.findViewById(R.id.galritia_timer_table_chc_txt);
		TextView mChdText = (TextView) convertView
				.findViewById(R.id.galritia_timer_table_chd_txt);
		TextView mCheText = (TextView) convertView
				.findViewById(R.id.galritia_timer_table_che_txt);
		TextView mChfText = (TextView) convertView
				.findViewById(R.id.galritia_timer_table_chf_txt);

		String lightCha = Utils.getFormatChText(bean.lightChA);
		mChaText.setText(lightCha);

		String lightChb = Utils.getFormatChText(bean.lightChB);
		mChbText.setText(lightChb);

		String lightChc = Utils.getFormatChText(bean.lightChC);
		mChcText.setText(lightChc);

		String lightChd = Utils.getFormatChText(bean.lightChD);
		mChdText.setText(lightChd);

		String lightChe = Utils.getFormatChText(bean.lightChE);
		mCheText.setText(lightChe);

		String lightChf = Utils.getFormatChText(bean.lightChF);
		mChfText.setText(lightChf);
	}

}
