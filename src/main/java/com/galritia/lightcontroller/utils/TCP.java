/*
 * Builds command frames as hex text and sends them to a device over short-lived TCP connections.
 * str2HexStr wraps a command and its parameters as "ee" + command + encoded parameters +
 * "fffcffff"; formatMsg splits the parameters on ':', ',' and ';', and getResult turns each group
 * of decimal digits into hex bytes. hexStr2Bytes then packs each pair of hex characters into one
 * byte before writing. Each send method opens a socket, writes one frame and closes it. Two of
 * them read one reply and post it to a Handler, and sendTcpMsgResponse also appends replies to the
 * static mSocketResponse.
 */
package com.galritia.lightcontroller.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TCP {

    /**
     * Collects replies from sendTcpMsgResponse across calls and callers; it is replaced by an
     * empty builder when command B21100 is sent and is not appended for open or close.
     */
    public static StringBuilder mSocketResponse = new StringBuilder();

    /**
     * @return 返回yyyyMMddHHmm的时间戳
     */
    public String getTime() {
        long time = System.currentTimeMillis();
        // The pattern has no seconds, so two calls in the same minute return the same string;
        // SimpleDateFormat uses the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        Date now = new Date(time);
        String stamp = format.format(now);
        Log.e("msg", stamp);
        return stamp;
    }

    public static String sendTcpMsgResponse(final Activity mactivity, final String ip, final int port, final String command,
                                            final String sendMsg, final Handler mHandler) {
        String result = null;
        // The socket is closed by try-with-resources on every path; a failed connect or write goes
        // to the outer catches and leaves result null.
        try (Socket mSocket = new Socket(ip, port)) {
            OutputStream os = mSocket.getOutputStream();
            os.write(hexStr2Bytes(str2HexStr(command, sendMsg)));

            boolean isBack = true;
            // The loop body runs once, since both the success path and the catch set isBack to
            // false.
            while (isBack) {
                try {
                    InputStream is = mSocket.getInputStream();
                    byte[] buff = new byte[1024];
                    // No timeout is set on this socket, so read blocks until the peer sends data
                    // or closes; the byte count is ignored and unused buffer slots stay zero.
                    is.read(buff);
                    String response = new String(buff);
                    if (!TextUtils.isEmpty(response)) {
                        // trim drops characters up to U+0020, which includes the zero bytes left
                        // in the buffer; a peer that closes without sending yields an empty
                        // string.
                        response = response.trim();
                    }
                    result = response;
                    Log.i("yy", "result = " + result);

                    // B21100 starts a new collection, and its own reply is then appended as the
                    // first entry.
                    if ("B21100".equalsIgnoreCase(command)) {
                        mSocketResponse = new StringBuilder();
                    }
                    if (!"open".equalsIgnoreCase(command) && !"close".equalsIgnoreCase(command)) {
                        mSocketResponse.append(result);
                    }


                    // An exception from here on, such as from a null handler, is caught below, but
                    // result already holds the reply and is still returned.
                    Message msg = mHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString("tcp_response_extra", result);
                    bundle.putString("tcp_down_load_command", sendMsg);
                    msg.setData(bundle);
                    msg.what = Utils.TCP_RESPONSE;
                    msg.obj = command;

                    // The handler gets TCP_RESPONSE with the command as obj after 300 ms. The reply
                    // and sendMsg are carried in the bundle.
                    mHandler.sendMessageDelayed(msg, 300);
                    isBack = false;
                    os.close();
                } catch (Exception e) {
                    // A failed or timed-out read ends the wait; no reply is passed on.
                    isBack = false;
                    e.printStackTrace();
                }
            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String sendGetManualTcpMsgResponse(final Activity mactivity, final String ip, final int port, final String command,
                                                     final String sendMsg, final Handler mHandler) {
        String result = null;
        try (Socket mSocket = new Socket(ip, port)) {
            // A reply that takes longer than 2 s ends the read with SocketTimeoutException.
            mSocket.setSoTimeout(2000);//设置socket超时，单位：ms
            OutputStream os = mSocket.getOutputStream();
            os.write(hexStr2Bytes(str2HexStr(command, sendMsg)));

            boolean isBack = true;
            while (isBack) {
                try {
                    InputStream is = mSocket.getInputStream();
                    // At most 12 bytes of the reply are read; anything longer is left unread when
                    // the socket closes.
                    byte[] buff = new byte[12];
                    is.read(buff);
                    String response = new String(buff);
                    if (!TextUtils.isEmpty(response)) {
                        response = response.trim();
                    }
                    result = response;
                    Log.i("yy", "result = " + result);
                    // Unlike sendTcpMsgResponse, the reply goes out at once as obj, with no bundle
                    // and no change to mSocketResponse.
                    Message msg = mHandler.obtainMessage();
                    msg.what = Utils.TCP_RESPONSE;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                    isBack = false;
                    os.close();
                } catch (Exception e) {
                    // A failed or timed-out read ends the wait; no reply is passed on.
                    isBack = false;
                    e.printStackTrace();
                }
            }
        } catch (UnknownHostException e) {
            Log.i("yy", "UnknownHostException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.i("yy", "IOException");
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Sends one frame and closes without reading a reply; failures are only printed.
     */
    public static void sendTcpMsg(String ip, int port, String command, String sendMsg) {
        try (Socket socket = new Socket(ip, port)) {
            OutputStream os = socket.getOutputStream();
            os.write(hexStr2Bytes(str2HexStr(command, sendMsg)));
            os.close();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String str2HexStr(String command, String msg) {
        // Example: command "a1" with msg "12;255" gives "eea10cfffffcffff". The command must be
        // hex digits for hexStr2Bytes to pack it, and a null msg adds nothing between the markers.
        StringBuilder result = new StringBuilder("ee");
        result.append(command);
        if (msg != null) {
            formatMsg(result, msg);
        }
        result.append("fffcffff");
        return result.toString().trim();
    }

    public static void formatMsg(StringBuilder result, String msg) {
        // Separators are handled by priority, ':' then ',' then ';', and pieces recurse so mixed
        // separators are split fully. For "12;34,56", the piece "12;34" gives "0c" and "22", and
        // "56" gives "38", so "0c2238". split drops trailing empty pieces, and an empty middle
        // piece adds nothing.
        if (msg.contains(":")) {
            String[] beans = msg.split(":");
            for (String bean : beans) {
                formatMsg(result, bean);
            }
        } else if (msg.contains(",")) {
            String[] times = msg.split(",");
            for (String time : times) {
                if (time.contains(";")) {
                    formatMsg(result, time);
                } else {
                    result.append(getResult(time));
                }
            }
        } else if (msg.contains(";")) {//一条指令
            String[] lights = msg.split(";");
            for (String light : lights) {
                result.append(getResult(light));
            }
        } else {//一个指令
            result.append(getResult(msg));
        }
    }

    public static String getResult(String msg) {
        StringBuilder sb = new StringBuilder();
        String hexTmp;
        // 长度不为3时，每两个字符一组转换成十六进制
        if (msg.length() != 3) {
            // Digits are read as decimal pairs, each at most 99, so two hex digits always suffice.
            // For "12345", "12" gives 0c, "34" gives 22 and the leftover "5" gives 05, so the
            // result is "0c2205". A non-digit throws NumberFormatException, and an empty string
            // returns "".
            for (int i = 0; i < msg.length(); i += 2) {
                if (i + 2 < msg.length()) {
                    String tmp = msg.substring(i, i + 2);
                    hexTmp = Integer.toHexString(Integer.valueOf(tmp));
                    if (hexTmp.length() < 2) {//如果不够两个字符前面补0
                        hexTmp = "0" + hexTmp;
                    }
                    sb.append(hexTmp);
                } else {
                    // The last pair, or a last single digit, which is its own byte.
                    String tmp = msg.substring(i);
                    hexTmp = Integer.toHexString(Integer.valueOf(tmp));
                    if (hexTmp.length() < 2) {//如果不够两个字符前面补0
                        hexTmp = "0" + hexTmp;
                    }
                    sb.append(hexTmp);
                }
            }
            return sb.toString();
        } else {
            // A 3-digit value is converted whole and padded to two digits: "255" gives "ff" and
            // "100" gives "64".
            hexTmp = Integer.toHexString(Integer.valueOf(msg));
            if (hexTmp.length() < 2) {//如果不够两个字符前面补0
                hexTmp = "0" + hexTmp;
            }
            sb.append(hexTmp);
        }
        return sb.toString();
    }

    // 将两个ASCII字符合成一个字节
    private static byte uniteBytes(String src0, String src1) {
        // Each argument must be one hex digit; its value of 0 to 15 fits a byte. Shifting the high
        // digit by 4 and OR-ing packs "a" and "1" into 0xa1.
        byte b0 = Byte.decode("0x" + src0).byteValue();
        b0 = (byte) (b0 << 4);
        byte b1 = Byte.decode("0x" + src1).byteValue();
        byte ret = (byte) (b0 | b1);
        return ret;
    }

    //将byte数组转换成大写的十六进制字符串
    public final static String bytesToHexString(byte[] bArray) {
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            // & 0xFF turns a negative byte such as -1 into 255, so it prints as "FF" rather than
            // as a sign-extended int.
            sTemp = Integer.toHexString(bArray[i] & 0xFF);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }


    public static byte[] hexStr2Bytes(String src) {
        // An odd-length string drops its last character; "eea1" gives the two bytes 0xee and 0xa1.
        int l = src.length() / 2;
        System.out.println(l);
        byte[] ret = new byte[l];
        for (int i = 0; i < l; i++) {
            ret[i] = uniteBytes(src.substring(i * 2, i * 2 + 1), src.substring(i * 2 + 1, i * 2 + 2));
        }
        return ret;
    }
}
