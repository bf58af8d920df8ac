/*
 * Weex module that runs a one-shot Baidu location request and returns address, coordinates and
 * nearby POI names to JavaScript. start builds a new LocationClient on each call, stopping the
 * previous one, then registers the single shared listener and starts the client with high-accuracy
 * options. The listener's onReceiveLocation sends the result with invoke and then stops the
 * client. Diagnostic messages go out with invokeAndKeepAlive, so the same callback can still
 * receive the final location. Only the latest jsCallback is kept, so a second start before a
 * result arrives replaces the first caller's callback.
 */
package com.jj.weexhost.weex.module;

import android.util.ArrayMap;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.google.gson.Gson;
import com.jj.weexhost.application.MyApplication;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * weex的百度定位插件
 */
public class LocationModule extends WXModule {
    /**
     * This field is replaced on every start, and the listener stops whichever client is current
     * when a location arrives.
     */
    private LocationClient locationClient;
    private MyLocationListener myListener;
    /**
     * This callback is shared by location and diagnostic messages; start sets it, and this class
     * never clears it.
     */
    private JSCallback jsCallback;

    @JSMethod
    public void start(JSCallback jsCallback) {
        // The one-argument form uses gcj02 as the coordinate type.
        start("gcj02",jsCallback);
    }

    @JSMethod
    public void start(String CoorType,JSCallback jsCallback) {

        this.jsCallback = jsCallback;
        // The earlier client is stopped before being replaced, since this field is the only
        // reference the module keeps to it.
        if (locationClient!=null) locationClient.stop();
        //创建LocationClient类
        locationClient = new LocationClient(MyApplication.application);
        //注册监听函数
        if (myListener==null) myListener=new MyLocationListener();
        // The listener object is created once and reused, but it is registered again on each new
        // client.
        locationClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        //设置定位模式为高精度
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //设置返回经纬度坐标类型
        //gcj02：国测局坐标；bd09ll：百度经纬度坐标；bd09：百度墨卡托坐标；
        option.setCoorType(CoorType);
        //设置定位结果包含地址信息
        option.setIsNeedAddress(true);
        //使用gps
        option.setOpenGps(true);
        //当GPS有效时按照1S/1次频率输出GPS结果
        option.setLocationNotify(true);
        // The describe and POI-list flags request the data that getPoiList returns for poi_list.
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);

        locationClient.setLocOption(option);
        //启动定位SDK
        locationClient.start();
    }

    private class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Keys use snake_case for the JS side, for example street_number, loc_type and
            // poi_list; latitude, longitude and locType are boxed into the map.
            Map<String, Object> params = new ArrayMap<>();
            String time = location.getTime();//获取到的时间
            String province = location.getProvince();//省
            String city = location.getCity();//市
            String district = location.getDistrict();//区县
            String street = location.getStreet();//街道
            String streetNumber = location.getStreetNumber();//门牌号
            double latitude = location.getLatitude();//纬度
            double longitude = location.getLongitude();//经度
            int locType = location.getLocType();//定位类型
            List<Poi> poiList = location.getPoiList();//获取到的附近POI信息集合
            // list collects only POI names for the callback, while s builds a name/id/rank text
            // that appears only in the log line.
            List<String> list = new ArrayList<>();
            StringBuilder s = new StringBuilder();
            if (poiList != null) {
                for (Poi poi: poiList){
                    s.append("name");
                    s.append(poi.getName());
                    s.append("      id:");
                    s.append(poi.getId());
                    s.append("      rank:");
                    s.append(poi.getRank());
                    s.append("\n");
                    list.add(poi.getName());
                }
            }
            params.put("time", time);
            params.put("province", province);
            params.put("city", city);
            params.put("district", district);
            params.put("street", street);
            params.put("street_number", streetNumber);
            params.put("latitude", latitude);
            params.put("longitude", longitude);
            params.put("loc_type", locType);
            params.put("poi_list", list);
            // invoke, unlike invokeAndKeepAlive, sends a final result, so this is the last message
            // the callback is meant to receive for this request.
            if (jsCallback!=null) jsCallback.invoke(params);

            Gson gson = new Gson();
            String json = gson.toJson(params);
            Log.i("xxx","\n" + time + "\n" + locType + "\n" + province + "\n" + city + "\n" + district + "\n" + street + "\n" + streetNumber + "\n" + latitude + "\n" + longitude + "\n" + s +"\n"+json);

            // Stopping after the first result makes each start a single-fix request, even though
            // setLocationNotify asks for repeated GPS results.
            if (locationClient!=null) locationClient.stop();
        }
        @Override
        public void onConnectHotSpotMessage(String connectWifiMac, int hotSpotState) {
            super.onConnectHotSpotMessage(connectWifiMac, hotSpotState);
            Log.i("xxx","\n" + connectWifiMac + "\n" + hotSpotState);
        }

        @Override
        public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
            // hint stays empty for any locType/diagnosticType pair not listed below, while the raw
            // codes and message are still sent.
            String hint = "";
            if (locType == BDLocation.TypeNetWorkLocation && diagnosticType == 1) {
                hint = "网络定位成功，打开GPS会更好";
            } else if (locType == BDLocation.TypeNetWorkLocation && diagnosticType == 2) {
                hint = "网络定位成功,打开wifi会更好";
            } else if (locType == BDLocation.TypeOffLineLocationFail && diagnosticType == 3) {
                hint = "离线定位失败，请检查网络（wifi/电量）";
            } else if (locType == BDLocation.TypeCriteriaException && diagnosticType == 4) {
                hint = "定位失败，因为您没有开启任何定位权限";
            } else if (locType == BDLocation.TypeCriteriaException && diagnosticType == 5) {
                hint = "定位失败,因为您没有开启定位功能，请打开定位功能并重试";
            } else if (locType == BDLocation.TypeCriteriaException && diagnosticType == 6) {
                hint = "定位失败,您可以插入sim电话卡，或者打开wifi并重试";
            } else if (locType == BDLocation.TypeCriteriaException && diagnosticType == 7) {
                hint = "定位失败，因为您开启了飞行模式，请关掉飞行模式并重试";
            } else if (locType == BDLocation.TypeNetWorkLocation && diagnosticType == 8) {
                hint = "定位失败，因为定位服务不能计算出您的位置";
            } else if (locType == BDLocation.TypeCriteriaException && diagnosticType == 9) {
                hint = "定位失败，我们不能获得任何定位信息";
            }
            Map<String, Object> params = new ArrayMap<>();
            params.put("chinese", hint);
            params.put("loc_type", locType);
            params.put("diagnostic_type", diagnosticType);
            params.put("diagnostic_message", diagnosticMessage);
            Gson gson = new Gson();
            String json = gson.toJson(params);
            // invokeAndKeepAlive keeps the callback usable, so a later onReceiveLocation can still
            // deliver the location after one or more diagnostics.
            if (jsCallback!=null) jsCallback.invokeAndKeepAlive(params);
            Log.i("xxx","\n" + locType + "\n" + diagnosticType + "\n" + diagnosticMessage +"\n"+ json);
        }
    }
}
