/*
 * Holds a device's ssid, ip and selection flag; compareTo returns 0 for equal ssid strings and 1
 * otherwise.
 */
package mediatek.android.IoTManager;

import java.io.Serializable;

public class DeviceBean implements Comparable<DeviceBean>, Serializable{
    private static final long serialVersionUID = 1L;
    public String ssid;
    public String ip;
    public boolean isSelect;
    
    @Override
    public int compareTo(DeviceBean another) {
        return ssid.equals(another.ssid)?0:1;
    }
}
