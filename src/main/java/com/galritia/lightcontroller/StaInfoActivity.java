/*
 * Shows the sta details screen: it inflates the sta info layout, puts the sta details title in the
 * shared header, and finishes when the header's back image is tapped.
 */
package com.galritia.lightcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.seltavik.lightcontroller.R;

public class StaInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.galritia_wifi_main_sta_info);
		TextView sText = (TextView) findViewById(R.id.galritia_header_txt);
		sText.setText(R.string.galritia_wifi_sta_details_head_text);
		findViewById(R.id.galritia_header_back_img).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
	}

}
