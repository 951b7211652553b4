/*
 * Turns a list of GalritiaListBean rows into read-only list items, each showing the row's begin
 * time and its six channel values as plain numbers. setData turns a null list into an empty one,
 * so getCount and getView never meet a null list after construction.
 */
package com.galritia.lightcontroller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seltavik.lightcontroller.R;
import com.galritia.lightcontroller.data.GalritiaListBean;

import java.util.ArrayList;

public class GalritiaMainListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<GalritiaListBean> mBeanLists;
	private LayoutInflater inflater;
	/**
	 * These view fields are overwritten on every getView call, so between calls they point at the
	 * views of the most recently built row only.
	 */
	private TextView mChaText, mChbText, mChcText, mChdText, mCheText, mChfText;
	private TextView mTimeText;

	public GalritiaMainListAdapter(Context context,
			ArrayList<GalritiaListBean> beanLists) {
		super();
		mContext = context;
		setData(beanLists);
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps the caller's list reference rather than a copy, so changes the caller makes later
	 * appear after the next notifyDataSetChanged.
	 */
	public void setData(ArrayList<GalritiaListBean> beanLists) {
		if (beanLists != null) {
			mBeanLists = beanLists;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new item view is inflated on every call and the recycled convertView is ignored, so no
		// state carries over from a previously shown row.
		convertView = inflater.inflate(R.layout.galritia_main_list_item_layout,
				null);
		mTimeText = (TextView) convertView
				.findViewById(R.id.galritia_main_list_item_time);
		mChaText = (TextView) convertView
				.findViewById(R.id.galritia_main_list_item_cha);
		mChbText = (TextView) convertView
				.findViewById(R.id.galritia_main_list_item_chb);
		mChcText = (TextView) convertView
				.findViewById(R.id.galritia_main_list_item_chc);
		mChdText = (TextView) convertView
				.findViewById(R.id.galritia_main_list_item_chd);
		mCheText = (TextView) convertView
				.findViewById(R.id.galritia_main_list_item_che);
		mChfText = (TextView) convertView
				.findViewById(R.id.galritia_main_list_item_chf);

		GalritiaListBean bean = mBeanLists.get(position);
		mTimeText.setText(bean.beginTime);
		// Channel levels are shown unformatted, so a level of 75 displays as "75".
		mChaText.setText(String.valueOf(bean.lightChA));
		mChbText.setText(String.valueOf(bean.lightChB));
		mChcText.setText(String.valueOf(bean.lightChC));
		mChdText.setText(String.valueOf(bean.lightChD));
		mCheText.setText(String.valueOf(bean.lightChE));
		mChfText.setText(String.valueOf(bean.lightChF));

		return convertView;
	}

}
