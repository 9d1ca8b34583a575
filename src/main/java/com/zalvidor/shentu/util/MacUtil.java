/*
 * Returns a MAC address string for the device, choosing the source by API level. Below Android 6.0
 * it uses WifiInfo, on 6.0 alone it reads sysfs through cat, and from 7.0 on it scans
 * NetworkInterface hardware addresses. The WifiInfo and hardware routes give upper-case hex, while
 * the file route returns the first line exactly as read apart from trimming. getAddress swaps in
 * 02:00:00:00:00:00 for a null result.
 */
package com.zalvidor.shentu.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MacUtil {

    /**
     * get address of wlan0 or eth0
     */
    public static String getAddress(Context context) {
        String address = "02:00:00:00:00:00";

        //如果设备在6.0以下，调用之前的方法，通过wifi获取
        Tools.log("SDK_INT = " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            address = getMacFromWifi(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            //如果是6.0~7.0之间的，从文件中读取
            address = getMacFromFile();

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //适配7.0及其以上
            address = getMacFromHardware();
        }

        // Only null is replaced, so an empty string from getMacFromWifi or the sysfs read is
        // returned as is.
        if (address == null) {
            address = "02:00:00:00:00:00";
        }

        return address;
    }

    /**
     * get MAC address from wifi, just for under android 6.0, google changed it.
     *
     * @param context context this can be Activity, Service, Application ...
     * @return null if has no wifi manager or has no network interface, else return whatever,
     * even if it is a fixed fake mac
     */
    public static String getMacFromWifi(Context context) {
        // A null context gives an empty string, which getAddress passes through instead of
        // replacing it.
        if (context == null)
            return "";
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = null;
        // If getSystemService gave no WifiManager, the call throws inside this try and the method
        // returns null.
        try {
            wifiInfo = wifiMgr.getConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == wifiInfo) {
            return null;
        }

        String mac = wifiInfo.getMacAddress();

        if (!TextUtils.isEmpty(mac))
            mac = mac.toUpperCase(Locale.ENGLISH);

        return mac;
    }

    public static String getMacFromFile() {
        String strMac = null;

        // eth0 is read only when wlan0 yields null or an empty line.
        strMac = callCmd("cat /sys/class/net/wlan0/address");

        if (strMac == null || strMac.isEmpty()) {
            strMac = callCmd("cat /sys/class/net/eth0/address");
        } else {
            return strMac;
        }

        return strMac;
    }


    /**
     * Returns the command's first output line trimmed, or null when the command prints nothing or
     * exec throws IOException. A line made only of spaces becomes an empty string.
     */
    private static String callCmd(String cmd) {
        String line = "";

        try {
            Process process = Runtime.getRuntime().exec(cmd);
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            while (line != null) {
                line = input.readLine();
                if (line != null) {
                    //去空格
                    Tools.log("str  = " + line);
                    line = line.trim();
                    break;
                }
            }
            input.close();
            process.destroy();

        } catch (IOException ex) {
            line = null;
            Tools.log(ex.getMessage());
        }

        return line;
    }

    /**
     * 字节转换为十六进制字符串，格式形如：AA:BB:CC:DD
     */
    private static String bytesToString(byte[] aBytes) {
        if (null == aBytes || aBytes.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte aByte : aBytes) {
            // %02X prints a byte as two unsigned hex digits, so (byte) 0xAB gives AB: rather than
            // a sign-extended value.
            String s = String.format("%02X:", aByte);
            sb.append(s);
        }
        if (sb.length() > 0) {
            // Drops the trailing colon, so the bytes 0xAA and 0x0B become AA:0B.
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Skips interfaces with no address or with the 02:00:00:00:00:00 placeholder and returns
     * wlan0's address as soon as it is found. Each eth0 address goes to the head of the list and
     * any other address to the tail. Example: eth0 followed by p2p0 yields eth0's address, and if
     * no interface is usable the placeholder is returned.
     */
    private static String getMacFromHardware() {
        ArrayList<String> res = new ArrayList<String>();
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                byte[] macBytes = nif.getHardwareAddress();
                String mac = bytesToString(macBytes);
                if( mac == null || mac.equals("02:00:00:00:00:00"))
                {
                    continue;
                }

                Tools.log(nif.getName() + " " + mac);
                if( nif.getName().equalsIgnoreCase("wlan0") )
                {
                    return mac;
                }
                else if( nif.getName().equalsIgnoreCase("eth0") )
                {
                    res.add(0, mac);
                    continue;
                }
                res.add(mac);
            }
        } catch (Exception ex) {
            // An exception partway through keeps the addresses gathered so far, and the selection
            // below still picks from them.
            ex.printStackTrace();
        }
        if( res.size() > 0 )
        {
            return res.get(0);
        }
        return "02:00:00:00:00:00";
    }
}
