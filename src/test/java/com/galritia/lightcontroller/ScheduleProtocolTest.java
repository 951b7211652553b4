/*
 * Checks the light protocol without a real light. The static TCP helpers are checked for framing
 * and hex conversion. Utils turns a latest-first list of points into the upload string and parses
 * a downloaded hex schedule back into beans. A loopback socket checks that a reset or a silent
 * light does not hang the sender, and a database round trip checks the saved schedule.
 */
package com.galritia.lightcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.galritia.lightcontroller.data.GalritiaDataBaseBean;
import com.galritia.lightcontroller.data.GalritiaListBean;
import com.galritia.lightcontroller.database.GalritiaDatabaseOpenHelper;
import com.galritia.lightcontroller.utils.TCP;
import com.galritia.lightcontroller.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The framing and schedule rules that the lights' messages rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleProtocolTest {

	/**
	 * Channels A to E get the level and F gets level + 1, so F can be told apart: point("08:00",
	 * 10) gives 10 on A–E and 11 on F.
	 */
	private static GalritiaListBean point(String time, int level) {
		GalritiaListBean bean = new GalritiaListBean();
		bean.beginTime = time;
		bean.lightChA = bean.lightChB = bean.lightChC = bean.lightChD = bean.lightChE = level;
		bean.lightChF = level + 1;
		return bean;
	}

	@Test
	public void framing() {
		assertEquals("eeB21100fffcffff", TCP.str2HexStr("B21100", null));
		// Four digits are expected as two numbers of two hex digits each (12 gives 0c, 30 gives
		// 1e); shorter input is one number, so 100 gives 64 and 5 gives 05.
		assertEquals("0c1e", TCP.getResult("1230"));
		assertEquals("64", TCP.getResult("100"));
		assertEquals("05", TCP.getResult("5"));
		assertEquals("eeB1110101001701fffcffff", TCP.str2HexStr("B11101", Utils.getManualTCPMsg(1, 0, 23, 1)));
		StringBuilder msg = new StringBuilder();
		// Records are joined with no separator: 0730 gives 071e, 50 gives 32, 100 gives 64, and
		// the zero record adds 00000000.
		TCP.formatMsg(msg, "0730,50;50;100:0000,00;00");
		assertEquals("071e3232640000" + "0000", msg.toString());
		assertArrayEquals(new byte[] {(byte) 0xEE, 0x0C}, TCP.hexStr2Bytes("ee0c"));
	}

	/**
	 * The daemon flag stops a call that is still blocked after millis from holding the JVM open.
	 */
	private static boolean endsWithin(long millis, Runnable call) throws InterruptedException {
		Thread thread = new Thread(call);
		thread.setDaemon(true);
		thread.start();
		thread.join(millis);
		return !thread.isAlive();
	}

	@Test
	public void aLightThatResetsOrStaysSilentEndsTheWaitForItsReply() throws Exception {
		try (ServerSocket light = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			String host = light.getInetAddress().getHostAddress();
			int port = light.getLocalPort();
			Handler handler = new Handler(Looper.getMainLooper());
			new Thread(() -> {
				try (Socket reset = light.accept()) {
					reset.getInputStream().read(new byte[64]);
					// Linger on with a zero timeout makes the close send a reset, after the
					// request has been read.
					reset.setSoLinger(true, 0);
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			}).start();
			assertTrue(endsWithin(5000, () -> TCP.sendTcpMsgResponse(null, host, port, "B11110", "00", handler)));
			// Nobody takes the next connection, so no reply ever comes.
			assertTrue(endsWithin(5000, () -> TCP.sendGetManualTcpMsgResponse(null, host, port, "B11101", "00", handler)));
		}
	}

	@Test
	public void timerMessageIsReversedDropsEqualTimesFlagsAndPadsTo24() {
		// The output runs earliest first and keeps one 10:00 record, the 70 nearer the end of the
		// input. It flags the first record 01, the middle 00 and the last 11, then pads to 24 with
		// flagless zero records.
		ArrayList<GalritiaListBean> latestFirst = new ArrayList<GalritiaListBean>(Arrays.asList(
				point("20:00", 0), point("10:00", 80), point("10:00", 70), point("08:00", 10)));
		String[] records = Utils.getTimerTCPMsg(latestFirst).split(":");
		assertEquals(24, records.length);
		assertEquals("0800,10;10;10;10;10;11;01", records[0]);
		assertEquals("1000,70;70;70;70;70;71;00", records[1]);
		assertEquals("2000,00;00;00;00;00;01;11", records[2]);
		assertEquals("0000,00;00;00;00;00;00", records[3]);
		assertEquals("0800,10;10;10;10;10;11;01", Utils.getTimerTCPMsg(new ArrayList<>(List.of(point("08:00", 10)))).split(":")[0]);
	}

	@Test
	public void downloadedScheduleStopsAtTheLastFlagAndKeepsWhatWasReadBeforeABadRecord() {
		// Each record is nine bytes: hour, minute, six levels, flag. 081E is 08:30, 0A is 10 and
		// 32 is 50.
		String morning = "081E0A0A0A0A0A0A01";
		String evening = "14003232323232320B";
		// The 0F00 record after the one flagged 0B is dropped, and beans come back latest first.
		List<GalritiaListBean> beans = Utils.formatTimerTcpResponse(null, morning + evening + "0F00646464646464" + "00");
		assertEquals(2, beans.size());
		assertEquals("20:00", beans.get(0).beginTime);
		assertEquals(50, beans.get(0).lightChF);
		assertEquals("08:30", beans.get(1).beginTime);
		assertEquals(10, beans.get(1).lightChA);

		beans = Utils.formatTimerTcpResponse(null, morning + "1400ZZ32323232320B");
		assertEquals(1, beans.size());
		assertEquals("08:30", beans.get(0).beginTime);
	}

	@Test
	public void newPointAfterTheLatest() {
		// Each pair is the latest point and the expected new time: an hour later from 20:15, 45
		// minutes from 21:45, 10 from 22:30 and 22:50, and 23:40 stays put.
		String[][] cases = {{"20:15", "21:15"}, {"20:01", "21:01"}, {"21:45", "22:30"}, {"22:30", "22:40"}, {"22:50", "23:00"}, {"23:40", "23:40"}};
		for (String[] c : cases) {
			GalritiaListBean next = Utils.getNewBean(new ArrayList<>(List.of(point(c[0], 0), point("06:00", 0))));
			assertEquals(c[0], c[1], next.beginTime);
			assertEquals(50, next.lightChF);
		}
	}

	@Test
	public void savedScheduleReadsBackPointForPoint() {
		GalritiaDatabaseOpenHelper helper = new GalritiaDatabaseOpenHelper(Phone.context());
		// The row joins the begin times with semicolons, in list order.
		Utils.saveTimeData(new ArrayList<>(List.of(point("20:00", 0), point("08:30", 100))), helper, 6);
		GalritiaDataBaseBean row = (GalritiaDataBaseBean) helper.getData(6);
		assertEquals("20:00;08:30", row.beginTime);
		ArrayList<GalritiaListBean> beans = Utils.getListBeans(row);
		assertEquals(2, beans.size());
		assertEquals("08:30", beans.get(1).beginTime);
		assertEquals(100, beans.get(1).lightChA);
		assertEquals(101, beans.get(1).lightChF);
		assertEquals(6, beans.get(0).type);
		assertEquals(Utils.formatStringTime("20:00"), beans.get(0).begin);
	}
}
