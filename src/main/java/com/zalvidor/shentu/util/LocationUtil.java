/*
 * Keeps one process-wide instance that caches the device's last known location. getLocation
 * queries the LocationManager only while nothing is cached, preferring the GPS provider's stored
 * fix and falling back to the network provider's. The listener overwrites the cache with any
 * location it receives. removeLocationUpdatesListener unregisters the listener and drops the
 * singleton, so the next getInstance builds a new one.
 */
package com.zalvidor.shentu.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

public class LocationUtil {
    private static volatile LocationUtil uniqueInstance;

    private Context mContext;
    private Location location;

    /**
     * Uses double-checked locking on the volatile field. Only the Context from the first call is
     * kept, and contexts passed to later calls are ignored.
     */
    public static LocationUtil getInstance(Context context){
        if (uniqueInstance == null) {
            synchronized (LocationUtil.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new LocationUtil(context);
                }
            }
        }
        return uniqueInstance;
    }

    private LocationUtil(Context context) {
        this.mContext = context;
    }


    private void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Set only in showLocation, so it is null before the first getLocation and
     * removeLocationUpdatesListener does nothing until then.
     */
    private LocationManager locationManager;

    /**
     * LocationListener 方法：
     * 当位置提供者状态发生变化时
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Tools.log("onStatusChanged");
        }
    
        @Override
        public void onProviderEnabled(String provider) {
            Tools.log("onProviderEnabled");
        }
    
        @Override
        public void onProviderDisabled(String provider) {
            Tools.log("onProviderDisabled");
        }
        
        @Override
        public void onLocationChanged(Location location) {
            Tools.log("onLocationChanged");
            location.getAccuracy();
            // Replaces the cached value, so getLocation returns this location without querying the
            // providers again.
            setLocation(location);
        }
    };

    /**
     * 发起定位
     */
    private void showLocation() {
        // 获取定位服务
       locationManager= (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        // 获取当前可用的位置控制器
        List<String> providers = locationManager.getProviders(true);
        Location lastKnown=null;
        // The network provider is asked when GPS is disabled, or when GPS is enabled but holds no
        // stored fix.
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            //是否为GPS位置控制器
            Tools.log("GPS定位");
            // getLastKnownLocation returns a stored fix without starting a new one, and throws
            // SecurityException to the caller when location permission is missing.
            lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            
            if (lastKnown==null){
                if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    //是否为网络位置控制器
                    Tools.log("网络定位");
                    lastKnown = locationManager.getLastKnownLocation(
                            LocationManager.NETWORK_PROVIDER);
                }
            }

        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            //是否为网络位置控制器
            Tools.log("网络定位");
            lastKnown = locationManager.getLastKnownLocation(
                    LocationManager.NETWORK_PROVIDER);
        } else {
            Tools.log("没有可用的位置提供器");
            return;
        }
        if (lastKnown != null) {
            setLocation(lastKnown);
        }else{
            Tools.log("location is null");
        }
        
    }

    public  Location getLocation() {
        // A null result means no provider had a fix, and each call that still finds the cache
        // empty queries the providers again.
        if (location== null){
            showLocation();
        }
        return location;
    }
    /**
     * 获取地理位置信息结束后，移除 LocationListener 即停止定位
     */
    public void removeLocationUpdatesListener() {
        if (locationManager!= null) {
            // The singleton is dropped only after showLocation has run, because that is where
            // locationManager gets set.
            uniqueInstance = null;
            locationManager.removeUpdates(locationListener);
        }
    }
}
