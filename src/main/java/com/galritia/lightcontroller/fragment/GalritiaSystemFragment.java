/*
 * Shows a system settings screen whose restore entry, after a confirmation dialog, clears local
 * data and tells each controller to reset. Addresses come from the two-argument constructor or
 * from setIp, and must be set before the confirm button is pressed; the no-argument constructor
 * leaves them null.
 */
package com.galritia.lightcontroller.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltavik.lightcontroller.R;
import com.galritia.lightcontroller.database.GalritiaDatabaseOpenHelper;
import com.galritia.lightcontroller.utils.TCP;
import com.galritia.lightcontroller.utils.Utils;

/**
 * The lint check is suppressed because the fragment has a constructor with arguments alongside the
 * empty one.
 */
@SuppressLint("ValidFragment")
public class GalritiaSystemFragment extends Fragment implements View.OnClickListener {

	private View systemView;
	private View mRestoreDefaultLayout;
	private View mUpdateLayout;
	private String[] mIp;
	private Context mContext;

	public GalritiaSystemFragment() {}
	
	public GalritiaSystemFragment(Context context,String[] ip) {
		mContext = context;
		this.mIp = ip;
	}
	public void setIp(String[] ip) {
		mIp = ip;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		systemView = inflater.inflate(R.layout.galritia_system_layout, container,
				false);

		TextView titleText = (TextView) systemView.findViewById(R.id.galritia_header_txt);
		titleText.setText(getResources().getString(R.string.galritia_bottom_system_text));
		systemView.findViewById(R.id.galritia_header_back_img).setVisibility(View.GONE);
		
		mRestoreDefaultLayout = systemView.findViewById(R.id.galritia_system_restore_layout);
		mRestoreDefaultLayout.setOnClickListener(this);
		mUpdateLayout = systemView.findViewById(R.id.galritia_system_update_layout);
		mUpdateLayout.setOnClickListener(this);
		return systemView;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.galritia_system_restore_layout:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.galritia_dialog_system_restore_title);
			builder.setMessage(R.string.galritia_dialog_content_restore_default);
			builder.setPositiveButton(R.string.galritia_dialog_btn_positive, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Every non-empty address repeats the same local reset: it drops the database
					// and clears "main_shared". Clearing that file also resets the SPS screen's
					// edit flag, so that screen shows the built-in schedule again. It then sends
					// "FE1100" with no body on its own thread. If no address is non-empty, nothing
					// local is cleared.
					for (int i = 0; i < mIp.length; i++) {
						final String ip = mIp[i];
						if (!TextUtils.isEmpty(ip)) {
							
							GalritiaDatabaseOpenHelper helper = new GalritiaDatabaseOpenHelper(getActivity());
							helper.dropDataBase();
							
							SharedPreferences sp = getActivity().getSharedPreferences("main_shared",Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = sp.edit();
							edit.clear();
							edit.commit();
							
							//恢复默认
							new Thread(){
								@Override
								public void run() {
									TCP.sendTcpMsg(ip, Utils.PORT, "FE1100", null);
								}
							}.start();
						}
					}
					// Dismisses as soon as the threads have started, without waiting for them to
					// finish.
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
			break;

		default:
			break;
		}
		
	}
}
