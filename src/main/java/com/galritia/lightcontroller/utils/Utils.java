/*
 * Holds the app's shared constants (preference keys, table and column names, intent extra keys,
 * request codes, port) and static helpers that move light-schedule data between GalritiaListBean
 * lists, the delimited strings kept in GalritiaDataBaseBean, and text messages exchanged over TCP.
 * Timer schedules are stored as "HH:mm" begin times joined by ";" and, per entry, six channel
 * values joined by ";" with entries separated by ","; getListBeans reads back what saveTimeData
 * writes. Outgoing messages are assembled from zero-padded numbers via getFormatInt, and timer
 * replies arrive as hex text parsed by formatTimerTcpResponse. getSortList reverses a list and is
 * applied before charting and sending and after parsing. Every member is static and no mutable
 * state is shared.
 */
package com.galritia.lightcontroller.utils;

import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.galritia.lightcontroller.data.GalritiaDataBaseBean;
import com.galritia.lightcontroller.data.GalritiaListBean;
import com.galritia.lightcontroller.database.GalritiaDatabaseOpenHelper;
import com.galritia.lightcontroller.widget.GalritiaLightChartView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Utils {

    public static final String SHAREDPREFERENCE_NAME = "main_shared";

    public static final String SHAREDPERFERENCE_IS_AUTO = "is_auto";
    public static final String SHAREDPERFERENCE_IS_NOW = "is_now";
    public static final String SHAREDPERFERENCE_IS_CLOUD_AUTO = "is_cloud_auto";
    public static final String SHAREDPERFERENCE_IS_CLOUD_NOW = "is_cloud_now";

    public static final String TIME_IS_EDIT = "time_is_edit";
    public static final String LPS_IS_EDIT = "lps_is_edit";
    public static final String SPS_IS_EDIT = "sps_is_edit";

    public static final String MAIN_LIGHT_CONTROL = "main_light_control";


    public static final String CURRENT_TYPE = "current_type";

    /**
     * Mode codes are plain ints; saveTimeData and saveMunualData copy whatever type int they are
     * given into the database bean's type field.
     */
    public static final int MANUAL_TYPE = 1;
    public static final int THUNDER_TYPE = 2;
    public static final int CLOUD_TYPE = 3;
    public static final int TIMER_TYPE = 4;
    public static final int LPS_TYPE = 5;
    public static final int SPS_TYPE = 6;
    public static final int SCAN_RESULT_TYPE = 7;

    public static final String TABLE_NAME = "light";
    public static final String TABLE_SCAN_RESULT_NAME = "scan";
    public static final String TABLE_SCAN_RESULT_RENAME_NAME = "scan_rename";

    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_START_NOW = "start_now";
    public static final String COLUMN_START_AUTO = "start_auto";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_BEGIN = "begin";
    public static final String COLUMN_END = "end";
    public static final String COLUMN_SSID = "ssid";
    public static final String COLUMN_NEW_SSID = "new_ssid";
    public static final String COLUMN_IP = "ip";
    public static final String COLUMN_LIGHT = "light";
    public static final String COLUMN_CHLIGHT = "chLight";
    public static final String IS_DETAIL_EXTRA = "is_detail_extra";
    public static final String DETAILS_MODE_EXTRA = "details_mode";
    public static final String DETAILS_DATA_EXTRA = "details_data";
    public static final String MODE_EXTRA = "mode";
    public static final String IP_EXTRA = "ip";
    public static final String INDEX_EXTRA = "index";
    public static final String DETAILS_POSITION_EXTRA = "details_position";
    public static final String NORMAL_MODE_EXTRA = "normal_mode";
    public static final String CONNECTED_EXTRA = "connected";
    public static final String AP_STA_EXTRA = "ap_sta";
    
    public static final String SCAN_RESULT_TIME = "scan_result_time";
    
    public static final String TCP_RESPONSE_STRING_EXTRA = "tcp_response_extra";


    /**
     * Built once when the class is initialised, as a subdirectory of the directory returned by
     * Environment.getRootDirectory().
     */
    public static final String PATH_NAME = Environment.getRootDirectory()
            + "/galritia_download";
    public static final String FILE_NAME = "galritiaController.apk";

    public static final String TCP_DOWN_LOAD_COMMAND = "tcp_down_load_command";

    public static final String TCP_DOWN_LOAD_RESPONSE = "tcp_down_load_response";

    public static final String TCP_DOWN_LOAD_TIME = "tcp_down_load_time";

    public static final String TCP_DOWN_LOAD_REFRESH = "tcp_down_load_refresh";

    public static final int REQUEST_DETAIL = 1001;

    public static final int TCP_RESPONSE = 1002;

    public static final int REQUEST_WIFI = 1003;

    public static final int TCP_RESPONSE_NOT_ONCE = 1005;

    public static final int PORT = 8080;

    public static final boolean IS_DEBUG = false;


    /**
     * Splits beginTime on ";" for one entry per time and chLight on "," for one group per entry,
     * then splits each group on ";" into channels A to F. chLight needs at least as many groups as
     * there are times, each with six integers; otherwise an index or number-format exception is
     * thrown. Example: beginTime "08:00;12:30" and chLight "10;20;30;40;50;60,0;0;0;0;0;100" give
     * two beans, the first at 08:00 with A=10 through F=60. Each bean's begin is that time today
     * in epoch milliseconds.
     */
    public static ArrayList<GalritiaListBean> getListBeans(
            GalritiaDataBaseBean tempBean) {
        ArrayList<GalritiaListBean> beans = null;
        // A null bean yields null rather than an empty list, so callers must check the result.
        if (tempBean == null) {

        } else {
            beans = new ArrayList<GalritiaListBean>();
            String[] beginTimes = tempBean.beginTime.split(";");
            String[] chLights = tempBean.chLight.split(",");
            for (int j = 0; j < beginTimes.length; j++) {
                GalritiaListBean timeBean = new GalritiaListBean();
                timeBean.type = tempBean.type;
                timeBean.beginTime = beginTimes[j];
                String[] chCurrentLights = chLights[j]
                        .split(";");
                timeBean.lightChA = Integer.parseInt(chCurrentLights[0]);
                timeBean.lightChB = Integer.parseInt(chCurrentLights[1]);
                timeBean.lightChC = Integer.parseInt(chCurrentLights[2]);
                timeBean.lightChD = Integer.parseInt(chCurrentLights[3]);
                timeBean.lightChE = Integer.parseInt(chCurrentLights[4]);
                timeBean.lightChF = Integer.parseInt(chCurrentLights[5]);
                timeBean.begin = formatStringTime(beginTimes[j]);
                beans.add(timeBean);
            }
        }

        return beans;
    }

    /**
     * Copies only begin and end times and the single light level; the six channel fields keep
     * their defaults. A null bean throws NullPointerException.
     */
    public static GalritiaListBean getThunderCloudBean(GalritiaDataBaseBean bean) {
        GalritiaListBean listBean = new GalritiaListBean();
        listBean.beginTime = bean.beginTime;
        listBean.endTime = bean.endTime;
        listBean.light = bean.light;
        return listBean;
    }

    /**
     * The chart receives a reversed copy; the caller's list is left in its order.
     */
    public static void setLightChartViewInfos(ArrayList<GalritiaListBean> beans,
                                              GalritiaLightChartView view) {

        ArrayList<GalritiaListBean> lists = Utils.getSortList(beans);
        view.setInfo(lists);
    }

    /**
     * Writes the format getListBeans reads: each begin time followed by ";" and each six-value
     * channel group followed by ",", with the final separator trimmed afterwards. Example: two
     * beans at 08:00 and 12:30 give beginTime "08:00;12:30".
     */
    public static void saveTimeData(ArrayList<GalritiaListBean> beans,
                                    GalritiaDatabaseOpenHelper mHelper, int type) {
        GalritiaDataBaseBean dbBean = new GalritiaDataBaseBean();
        dbBean.type = type;


        StringBuilder beginTimeBuilder = new StringBuilder();
        StringBuilder chLightBuilder = new StringBuilder();
        for (int i = 0; i < beans.size(); i++) {
            GalritiaListBean bean = beans.get(i);
            beginTimeBuilder.append(bean.beginTime).append(";");
            String lights = new StringBuilder().append(bean.lightChA)
                    .append(";").append(bean.lightChB).append(";")
                    .append(bean.lightChC).append(";").append(bean.lightChD)
                    .append(";").append(bean.lightChE)
                    .append(";").append(bean.lightChF).toString();
            chLightBuilder.append(lights).append(",");
        }
        // Trims the trailing separator. With an empty list lastIndexOf returns -1, and
        // substring(0, -1) throws StringIndexOutOfBoundsException.
        String beginTime = beginTimeBuilder.substring(0,
                beginTimeBuilder.lastIndexOf(";"));
        dbBean.beginTime = beginTime;
        String chLight = chLightBuilder.substring(0,
                chLightBuilder.lastIndexOf(","));
        dbBean.chLight = chLight;
        mHelper.insertData(dbBean);
    }

    /**
     * Stores only the six channel values joined by ";", with no "," or begin time, so this row
     * holds a single group.
     */
    public static void saveMunualData(GalritiaListBean bean,
                                      GalritiaDatabaseOpenHelper mHelper, int type) {
        GalritiaDataBaseBean dbBean = new GalritiaDataBaseBean();
        dbBean.type = type;

        String lights = new StringBuilder().append(bean.lightChA).append(";")
                .append(bean.lightChB).append(";").append(bean.lightChC)
                .append(";").append(bean.lightChD).append(";")
                .append(bean.lightChE).append(";").append(bean.lightChF)
                .toString();
        dbBean.chLight = lights;
        mHelper.insertData(dbBean);
    }

    /**
     * Pads a one-character decimal string with a leading zero: 5 gives "05", 12 gives "12", 100
     * gives "100". A negative single digit such as -5 is already two characters and stays "-5".
     */
    public static String getFormatInt(int number) {
        String n = String.valueOf(number);
        StringBuilder timeBuilder = new StringBuilder();
        if (n.length() == 1) {
            timeBuilder.append("0").append(n);
        } else {
            timeBuilder.append(n);
        }
        return timeBuilder.toString();
    }

    /**
     * Plain decimal with no padding, unlike getFormatInt.
     */
    public static String getFormatChText(int light) {
        return String.valueOf(light);
    }

    /**
     * Reverses the list, drops repeated begin times, and writes each kept entry as
     * "HHmm,AA;BB;CC;DD;EE;FF;flag:". It then pads to 24 entries and removes the final ":".
     * Example: one bean at 08:30 with channels 10,20,30,40,50,60 gives "0830,10;20;30;40;50;60;01"
     * followed by 23 zero entries "0000,00;00;00;00;00;00", separated by ":". With more than 24
     * entries nothing is padded and every kept entry is sent.
     */
    public static String getTimerTCPMsg(ArrayList<GalritiaListBean> beans) {
        StringBuilder msgBuilder = new StringBuilder();
        ArrayList<GalritiaListBean> sortBeans = Utils.getSortList(beans);
        ArrayList<GalritiaListBean> sendBeans = new ArrayList<GalritiaListBean>();
        String[] mLastBegin = new String[2];
        float lastBegin;

        String[] mCurrLastBegin = new String[2];
        float currLastBegin;
        // Skip entries whose begin time equals the previously kept one
        for (GalritiaListBean sortBean : sortBeans) {
            // Times are compared as fractional hours (hour + minute/60), so "8:05" and "08:05"
            // count as equal even though the strings differ. Only the last kept entry is checked,
            // so duplicates are removed only when adjacent.
            mLastBegin = Utils.getBeginTimeArray(sortBean.beginTime);
            lastBegin = Float.parseFloat(mLastBegin[0])
                    + Float.parseFloat(mLastBegin[1]) / 60f;
            if (sendBeans.size() == 0) {
                sendBeans.add(sortBean);
            } else {
                mCurrLastBegin = Utils
                        .getBeginTimeArray(sendBeans.get(sendBeans.size() - 1).beginTime);
                currLastBegin = Float.parseFloat(mCurrLastBegin[0])
                        + Float.parseFloat(mCurrLastBegin[1]) / 60f;

                if (lastBegin != currLastBegin) {
                    sendBeans.add(sortBean);
                }
            }
        }
        for (int i = 0; i < sendBeans.size(); i++) {
            GalritiaListBean bean = sendBeans.get(i);
            String[] begins = Utils
                    .getBeginTimeArray(bean.beginTime);
            msgBuilder.append(Utils.getFormatInt(Integer.parseInt(begins[0])))
                    .append(Utils.getFormatInt(Integer.parseInt(begins[1])))
                    .append(",")
                    .append(Utils.getFormatInt(bean.lightChA)).append(";")
                    .append(Utils.getFormatInt(bean.lightChB)).append(";")
                    .append(Utils.getFormatInt(bean.lightChC)).append(";")
                    .append(Utils.getFormatInt(bean.lightChD)).append(";")
                    .append(Utils.getFormatInt(bean.lightChE)).append(";")
                    .append(Utils.getFormatInt(bean.lightChF));
            // The first entry gets flag 01 even when it is also the last; the last of two or more
            // gets 11, and all others get 00.
            if (i == 0) {
                msgBuilder.append(";").append(Utils.getFormatInt(1));
            } else if (i == sendBeans.size() - 1) {
                msgBuilder.append(";").append(Utils.getFormatInt(11));
            } else {
                msgBuilder.append(";").append(Utils.getFormatInt(0));
            }
            msgBuilder.append(":");
            
        }
        // Padding entries carry zero time and six zero channel fields, with no flag field.
        if (sendBeans.size() < 24) {
            for (int j = 0; j < 24 - sendBeans.size(); j++) {
                msgBuilder.append(Utils.getFormatInt(0))
                        .append(Utils.getFormatInt(0)).append(",")
                        .append(Utils.getFormatInt(0)).append(";")
                        .append(Utils.getFormatInt(0)).append(";")
                        .append(Utils.getFormatInt(0)).append(";")
                        .append(Utils.getFormatInt(0)).append(";")
                        .append(Utils.getFormatInt(0)).append(";")
                        .append(Utils.getFormatInt(0)).append(":");
            }
        }
        // At least one ":" is always present: either a real entry or, for an empty or null list,
        // the 24 padding entries. lastIndexOf therefore never returns -1 here.
        String msg = msgBuilder.toString().substring(0, msgBuilder.toString().lastIndexOf(":"));
        return msg;
    }

    /**
     * Emits channel values only, without times, in the given order and without removing
     * duplicates. The first, last and middle flags follow the same 01/11/00 rule as
     * getTimerTCPMsg. Padding entries here have seven zero fields, and the trailing ":" is kept
     * with isBegin appended after it. Example: two beans give "A;B;C;D;E;F;01:A;B;C;D;E;F;11:",
     * then 22 zero entries, then isBegin.
     */
    public static String getTimerReviewTCPMsg(ArrayList<GalritiaListBean> beans, String isBegin) {
        StringBuilder msgBuilder = new StringBuilder();
        for (int i = 0; i < beans.size(); i++) {
            GalritiaListBean bean = beans.get(i);
            msgBuilder.append(Utils.getFormatInt(bean.lightChA)).append(";")
                    .append(Utils.getFormatInt(bean.lightChB)).append(";")
                    .append(Utils.getFormatInt(bean.lightChC)).append(";")
                    .append(Utils.getFormatInt(bean.lightChD)).append(";")
                    .append(Utils.getFormatInt(bean.lightChE)).append(";")
                    .append(Utils.getFormatInt(bean.lightChF));
            if (i == 0) {
                msgBuilder.append(";").append(Utils.getFormatInt(1));
            } else if (i == beans.size() - 1) {
                msgBuilder.append(";").append(Utils.getFormatInt(11));
            } else {
                msgBuilder.append(";").append(Utils.getFormatInt(0));
            }
            msgBuilder.append(":");
        }
        if (beans.size() < 24) {
            for (int j = 0; j < 24 - beans.size(); j++) {
                msgBuilder.append(Utils.getFormatInt(0)).append(";")
                        .append(Utils.getFormatInt(0)).append(";")
                        .append(Utils.getFormatInt(0)).append(";")
                        .append(Utils.getFormatInt(0)).append(";")
                        .append(Utils.getFormatInt(0)).append(";")
                        .append(Utils.getFormatInt(0)).append(";")
                        .append(Utils.getFormatInt(0)).append(":");
            }
        }
        msgBuilder.append(isBegin);
        return msgBuilder.toString();
    }

    /**
     * Four zero-padded numbers joined by ";": for example (3, 10, 80, 1) gives "03;10;80;01".
     */
    public static String getManualTCPMsg(int num, int start, int end, int type) {
        StringBuilder msgBuilder = new StringBuilder();
        msgBuilder.append(Utils.getFormatInt(num)).append(";")
                .append(Utils.getFormatInt(start)).append(";")
                .append(Utils.getFormatInt(end)).append(";")
                .append(Utils.getFormatInt(type));
        return msgBuilder.toString();
    }

    /**
     * Produces "HHmmHHmm,LL,type", for example begin 19:05, end 20:30, light 60 and type "1" give
     * "19052030,60,1". An empty or null begin or end time makes getBeginTimeArray return null, and
     * indexing it throws.
     */
    public static String getThunderCloudTCPMsg(GalritiaListBean bean, String type) {
        StringBuilder msgBuilder = new StringBuilder();
        String[] begins = Utils.getBeginTimeArray(bean.beginTime);
        String[] ends = Utils.getBeginTimeArray(bean.endTime);
        msgBuilder.append(Utils.getFormatInt(Integer.parseInt(begins[0])))
                .append(Utils.getFormatInt(Integer.parseInt(begins[1])))
                .append(Utils.getFormatInt(Integer.parseInt(ends[0])))
                .append(Utils.getFormatInt(Integer.parseInt(ends[1])))
                .append(",")
                .append(Utils.getFormatInt(bean.light));
        msgBuilder.append(",").append(type);
        return msgBuilder.toString();
    }

    /**
     * Same layout as getThunderCloudTCPMsg with ",time" appended zero-padded, so time 5 adds
     * ",05".
     */
    public static String getNewCloudTCPMsg(GalritiaListBean bean, String type,
                                           int time) {
        StringBuilder msgBuilder = new StringBuilder();
        String[] begins = Utils.getBeginTimeArray(bean.beginTime);
        String[] ends = Utils.getBeginTimeArray(bean.endTime);
        msgBuilder.append(Utils.getFormatInt(Integer.parseInt(begins[0])))
                .append(Utils.getFormatInt(Integer.parseInt(begins[1])))
                .append(Utils.getFormatInt(Integer.parseInt(ends[0])))
                .append(Utils.getFormatInt(Integer.parseInt(ends[1])))
                .append(",")
                .append(Utils.getFormatInt(bean.light));
        msgBuilder.append(",").append(type).append(",")
                .append(Utils.getFormatInt(time));
        return msgBuilder.toString();
    }

    /**
     * Proposes the next timer entry from the list's first element, so an empty list throws
     * IndexOutOfBoundsException. It moves the time one hour later while that stays before 22.5
     * hours, otherwise to 22:30 if the time is before 22:30. From 22:30 it steps 10 minutes while
     * the result stays below 23.75 hours, and otherwise repeats the same time. Examples: 08:15
     * gives 09:15, 21:45 gives 22:30, 22:40 gives 22:50, 23:30 gives 23:40, and 23:40 stays 23:40.
     * All six channels start at 50.
     */
    public static GalritiaListBean getNewBean(ArrayList<GalritiaListBean> beans) {
        GalritiaListBean mLastBean = beans.get(0);
        GalritiaListBean newBean = new GalritiaListBean();
        String[] mLastBegin = Utils.getBeginTimeArray(mLastBean.beginTime);
        float lastBegin = Float.parseFloat(mLastBegin[0])
                + Float.parseFloat(mLastBegin[1]) / 60f;
        if (lastBegin + 1 < 22.5f) {
            // Rounded to whole minutes first, so float error cannot drop a minute.
            int hour = Math.round((lastBegin + 1) * 60) / 60;
            int minute = Math.round((lastBegin + 1) * 60) % 60;
            newBean.beginTime = new StringBuilder()
                    .append(Utils.getFormatInt(hour)).append(":")
                    .append(Utils.getFormatInt(minute)).toString();
        } else if (lastBegin >= 21.5f && lastBegin < 22.5f) {
            int hour = 22;
            int minute = 30;
            newBean.beginTime = new StringBuilder()
                    .append(Utils.getFormatInt(hour)).append(":")
                    .append(Utils.getFormatInt(minute)).toString();
        } else if (lastBegin >= 22.5f && (lastBegin + (10f / 60f)) < 23.75f) {
            float newBegin = lastBegin + (10f / 60f);
            // Example: 22:40 is 22.6667 h; plus 10 minutes it becomes 22.8333 h, which times 60
            // rounds to 1370, giving hour 22 and minute 50.
            int hour = Math.round(newBegin * 60) / 60;
            int minute = Math.round(newBegin * 60) % 60;
            newBean.beginTime = new StringBuilder()
                    .append(Utils.getFormatInt(hour)).append(":")
                    .append(Utils.getFormatInt(minute)).toString();
        } else {
            newBean.beginTime = mLastBean.beginTime;
        }

        newBean.lightChA = 50;
        newBean.lightChB = 50;
        newBean.lightChC = 50;
        newBean.lightChD = 50;
        newBean.lightChE = 50;
        newBean.lightChF = 50;
        return newBean;
    }

    /**
     * Formats the current local time to minute precision with a new SimpleDateFormat per call, in
     * the default locale and time zone. The stamp is also logged at error level under the tag
     * "msg". At 15:07 the result ends in "1507".
     */
    public static String getTime() {
        long time = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyyMMddHHmm");
        Date now = new Date(time);
        String stamp = format.format(now);
        Log.e("msg", stamp);
        return stamp;
    }

    /**
     * Same as getTime with seconds added and without logging.
     */
    public static String getTimeSecond() {
        long time = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        Date now = new Date(time);
        String stamp = format.format(now);
        return stamp;
    }

    /**
     * Converts "HH:mm" to fractional hours, so "07:30" gives 7.5. A null or empty time makes
     * getBeginTimeArray return null, so indexing it throws.
     */
    public static float getBeanTime(GalritiaListBean bean) {
        String[] beginTimes = Utils.getBeginTimeArray(bean.beginTime);
        return Float.valueOf(beginTimes[0]) + Float.valueOf(beginTimes[1]) / 60f;
    }

    public static float getBeanTime(String beginTime) {
        String[] beginTimes = Utils.getBeginTimeArray(beginTime);
        return Float.valueOf(beginTimes[0]) + Float.valueOf(beginTimes[1]) / 60f;
    }

    /**
     * Returns true when the from time is not after the to time, and equal times count as valid.
     * "22:00" to "06:00" returns false because times are compared within a single day.
     */
    public static boolean timeIsNormal(TextView fromText, TextView toText) {
        float start = Utils.getBeanTime(fromText.getText().toString());
        float end = Utils.getBeanTime(toText.getText().toString());
        boolean isNormal = true;
        if (start > end) {
            isNormal = false;
        }
        return isNormal;
    }

    /**
     * Returns null for null or empty input and otherwise splits on ":" without validation. "8"
     * yields a one-element array, so callers that read index 1 throw.
     */
    public static String[] getBeginTimeArray(String time) {
        String[] times = null;
        if (!TextUtils.isEmpty(time)) {
            times = time.split(":");
        }
        return times;
    }

    /**
     * Writes the zero-padded "HH:mm" form that getBeanTime reads back; hour 7 and minute 5 give
     * "07:05".
     */
    public static void setTimeText(TextView timeText, int hour, int minute) {
        String hourString = Utils.getFormatInt(hour);
        String minuteString = Utils.getFormatInt(minute);
        timeText.setText(new StringBuilder().append(hourString).append(":")
                .append(minuteString).toString());
    }

    /**
     * Parses a hex reply after removing spaces and cutting it into 18-character records. Any
     * remainder shorter than 18 is ignored through integer division. Example: record
     * "081E0A141E28323C01" becomes a bean at "08:30" with channels 10, 20, 30, 40, 50 and 60. Any
     * exception, including one from a null msg or bad hex, is swallowed and the beans parsed so
     * far are kept. The result is then reversed.
     */
    public static ArrayList<GalritiaListBean> formatTimerTcpResponse(
            Handler mHandler, String msg) {
        ArrayList<GalritiaListBean> beans = new ArrayList<GalritiaListBean>();

        try {
            String s = msg.replaceAll(" ", "");
            // Each entry is 18 hex chars: hour, minute, six channels, flag
            int length = s.length() / 18;
            String[] beanStrings = new String[length];
            for (int i = 0; i <= length - 1; i++) {

                beanStrings[i] = s.substring(i * 18, i * 18 + 18);
                // The record whose flag is "0B" is stored before the break, so it is still parsed.
                // Later array slots stay null.
                if ("0B".equals(beanStrings[i].substring(16, 18))) {
                    break;
                }
                Log.i("yy", "msg.length=" + s.length() + ",i=" + i
                        + ",i*18 = " + i * 18 + ",i*18+18 =" + (i * 18 + 18));
            }
            for (String beanString : beanStrings) {
                Log.i("yy", "beanString = " + beanString);
                // Null slots left after an early break end the second loop.
                if (TextUtils.isEmpty(beanString)) {
                    break;
                }
                int beginTimeHour = Integer.parseInt(
                        beanString.substring(0, 2), 16);
                int beginTimeMinute = Integer.parseInt(
                        beanString.substring(2, 4), 16);

                int chLightA = Integer.parseInt(beanString.substring(4, 6), 16);
                int chLightB = Integer.parseInt(beanString.substring(6, 8), 16);
                int chLightC = Integer.parseInt(beanString.substring(8, 10), 16);
                int chLightD = Integer.parseInt(beanString.substring(10, 12), 16);
                int chLightE = Integer.parseInt(beanString.substring(12, 14), 16);
                int chLightF = Integer.parseInt(beanString.substring(14, 16), 16);

                GalritiaListBean bean = new GalritiaListBean();
                bean.beginTime = new StringBuilder()
                        .append(Utils.getFormatInt(beginTimeHour)).append(":")
                        .append(Utils.getFormatInt(beginTimeMinute)).toString();
                bean.lightChA = chLightA;
                bean.lightChB = chLightB;
                bean.lightChC = chLightC;
                bean.lightChD = chLightD;
                bean.lightChE = chLightE;
                bean.lightChF = chLightF;
                beans.add(bean);
            }

        } catch (Exception e) {

        }
        // Reverses parse order; no sorting by time happens here.
        ArrayList<GalritiaListBean> sortBeans = Utils
                .getSortList(beans);
        return sortBeans;

    }

    /**
     * Encodes the string's bytes in the platform default charset as two uppercase hex digits per
     * byte, high nibble first; "A" gives "41". Masking with 0xf0 before the shift keeps negative
     * bytes in the range 0 to 15, so chars is never indexed out of range.
     */
    public static String str2HexStr(String str) {

        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        byte[] bs = str.getBytes();
        int bit;

        for (int i = 0; i < bs.length; i++) {
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(chars[bit]);
            bit = bs[i] & 0x0f;
            sb.append(chars[bit]);
        }
        return sb.toString();
    }

    /**
     * Does not sort: returns a new list holding the same bean references in reverse order. A null
     * input gives an empty list.
     */
    public static ArrayList<GalritiaListBean> getSortList(
            ArrayList<GalritiaListBean> beans) {
        ArrayList<GalritiaListBean> sortBeans = new ArrayList<GalritiaListBean>();
        if (beans != null) {
            for (int i = beans.size() - 1; i >= 0; i--) {
                sortBeans.add(beans.get(i));
            }
        }
        return sortBeans;
    }

    /**
     * Prefixes today's date in the default time zone, parses "yyyy-MM-dd HH:mm", and returns epoch
     * milliseconds, so "08:30" maps to 08:30 today. A parse failure prints the stack trace and
     * returns 0.
     */
    public static long formatStringTime(String beginTime) {
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd");
        String stringTime = new StringBuilder().append(
                format.format(System.currentTimeMillis())).append(" ")
                .append(beginTime).toString();
        SimpleDateFormat timeFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm");
        long time = 0;
        try {
            time = timeFormat.parse(stringTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Masks each byte with 0xFF to get 0 to 255, pads single hex digits with a leading zero, and
     * uppercases the result; bytes 0x0A and 0xFF give "0AFF". A null array throws.
     */
    public static final String bytesToHexString(byte[] bArray) {
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Deletes only the directory's direct children, logging each result; File.delete returns false
     * for a subdirectory that still has contents.
     */
    public static void deleteFilesByDirectory(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                boolean isDelete = item.delete();
                Log.i("yy", "isDelete=" + isDelete);
            }
        }
    }
}
