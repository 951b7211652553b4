/*
 * Shows the AP details screen: it inflates the AP info layout, puts the AP details title in the
 * shared header, and finishes when the header's back image is tapped.
 */
package com.galritia.lightcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.seltavik.lightcontroller.R;

public class ApInfoActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.galritia_wifi_main_ap_info);
		TextView mText = (TextView) findViewById(R.id.galritia_header_txt);
		mText.setText(R.string.galritia_wifi_ap_details_head_text);
		findViewById(R.id.galritia_header_back_img).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
	}
}
