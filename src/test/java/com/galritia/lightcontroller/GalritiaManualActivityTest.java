/*
 * Runs GalritiaManualActivity the way the home tab opens it, with the ip extra and normal_mode
 * true, against the lights first and second. Opening reads channel levels from the first light and
 * shows each on its seek bar, its percent label and the GalritiaParChartView. A finished drag
 * sends that channel to both lights, and leaving the screen takes both out of manual. Save stores
 * the levels as a type 1 row, which the next opening starts from. level and SEEKBARS are
 * package-private so other tests can read the same bars.
 */
package com.galritia.lightcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galritia.lightcontroller.data.GalritiaDataBaseBean;
import com.galritia.lightcontroller.database.GalritiaDatabaseOpenHelper;
import com.galritia.lightcontroller.widget.GalritiaParChartView;
import com.seltavik.lightcontroller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalritiaManualActivityTest extends LightsTest {

	/**
	 * Seek bars for channels a to f in order, so index i means the same channel throughout;
	 * NUMBERS lists their percent labels in that order.
	 */
	static final int[] SEEKBARS = {R.id.galritia_manual_control_chanel_a_seekbar, R.id.galritia_manual_control_chanel_b_seekbar,
			R.id.galritia_manual_control_chanel_c_seekbar, R.id.galritia_manual_control_chanel_d_seekbar,
			R.id.galritia_manual_control_chanel_e_seekbar, R.id.galritia_manual_control_chanel_f_seekbar};
	private static final int[] NUMBERS = {R.id.galritia_manual_control_chanel_a_seekbar_number,
			R.id.galritia_manual_control_chanel_b_seekbar_number, R.id.galritia_manual_control_chanel_c_seekbar_number,
			R.id.galritia_manual_control_chanel_d_seekbar_number, R.id.galritia_manual_control_chanel_e_seekbar_number,
			R.id.galritia_manual_control_chanel_f_seekbar_number};

	/** As the home tab starts it. */
	private static ActivityController<GalritiaManualActivity> openFromHome() {
		Intent intent = new Intent(Phone.context(), GalritiaManualActivity.class);
		intent.putExtra("ip", IPS);
		intent.putExtra("normal_mode", true);
		return Robolectric.buildActivity(GalritiaManualActivity.class, intent).setup();
	}

	static int level(android.app.Activity activity, int channel) {
		return ((SeekBar) activity.findViewById(SEEKBARS[channel])).getProgress();
	}

	/**
	 * Reads the chart's private fields mLightAProgress to mLightFProgress by reflection. The chart
	 * holds each level as a fraction, so 30% is expected as 0.3.
	 */
	private static float chart(GalritiaManualActivity activity, char channel) throws Exception {
		Field field = GalritiaParChartView.class.getDeclaredField("mLight" + channel + "Progress");
		field.setAccessible(true);
		return field.getFloat(activity.findViewById(R.id.galritia_manual_par_chart));
	}

	@Test
	@Config(qualifiers = "ldpi")
	public void theChartDrawsOnALowDensityScreenWithEveryWavelength() {
		// On an ldpi screen the chart must still draw all five axis labels, 380 to 780 in steps of
		// 100, in that order.
		GalritiaParChartView chart = openFromHome().get().findViewById(R.id.galritia_manual_par_chart);
		Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		List<String> drawn = new ArrayList<String>();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			drawn.add(shadowOf(canvas).getDrawnTextEvent(i).text);
		}
		assertEquals(List.of("380", "480", "580", "680", "780"), drawn);
	}

	@Test
	public void openingShowsTheFirstLightsLevels() throws Exception {
		// The first light is given 10, 20, 30, 40, 50 and 100. Once channel 5 shows 100, every
		// bar, label and chart value must match, for example channel 2 as 30, 30% and 0.3.
		synchronized (first) { System.arraycopy(new int[] {10, 20, 30, 40, 50, 100}, 0, first.levels, 0, 6); }
		GalritiaManualActivity manual = openFromHome().get();
		Phone.await(() -> level(manual, 5) == 100);
		for (int i = 0; i < 6; i++) {
			int expected = i == 5 ? 100 : 10 * (i + 1);
			assertEquals(expected, level(manual, i));
			assertEquals(expected + "%", ((TextView) manual.findViewById(NUMBERS[i])).getText().toString());
			assertEquals(expected / 100f, chart(manual, "ABCDEF".charAt(i)), 0.0001f);
		}
	}

	@Test
	public void aFinishedDragSetsThatChannelOnEveryLightAndLeavingEndsManual() throws Exception {
		ActivityController<GalritiaManualActivity> controller = openFromHome();
		GalritiaManualActivity manual = controller.get();
		Phone.await(() -> level(manual, 0) == 40);
		SeekBar c = manual.findViewById(SEEKBARS[2]);
		// Calling start-tracking, setProgress and stop-tracking in that order acts as one finished
		// drag. It sets channel index 2 to 77 on both lights and puts the second light in manual.
		manual.onStartTrackingTouch(c);
		c.setProgress(77);
		manual.onStopTrackingTouch(c);
		Phone.await(() -> { synchronized (first) { synchronized (second) { return first.levels[2] == 77 && second.levels[2] == 77; } } });
		synchronized (second) { assertTrue(second.manual); }

		// Destroying the activity must clear manual on both lights.
		controller.pause().stop().destroy();
		Phone.await(() -> { synchronized (first) { synchronized (second) { return !first.manual && !second.manual; } } });
	}

	@Test
	public void saveStoresTheLevelsThatTheNextOpeningStartsFrom() throws Exception {
		GalritiaManualActivity manual = openFromHome().get();
		// Waiting for 40 on channel 0 means the lights' levels are loaded before channel 1
		// changes. The saved string is therefore 40;66;30;30;20;20: the loaded levels with channel
		// 1 replaced by 66.
		Phone.await(() -> level(manual, 0) == 40);
		((SeekBar) manual.findViewById(SEEKBARS[1])).setProgress(66);
		manual.findViewById(R.id.galritia_manual_save_btn).performClick();
		assertTrue(manual.isFinishing());
		GalritiaDataBaseBean saved = (GalritiaDataBaseBean) new GalritiaDatabaseOpenHelper(manual).getData(1);
		assertEquals("40;66;30;30;20;20", saved.chLight);

		// With the lights stopped, channel 1 of the new screen still reads the saved 66, and the
		// screen stays open.
		lights.stop();
		GalritiaManualActivity again = openFromHome().get();
		Phone.idle();
		assertEquals(66, level(again, 1));
		assertFalse(again.isFinishing());
	}
}
