// Stand-in for the Baidu location SDK's BDLocation: one position found by LocationClient, with
// the address and nearby places Android's Geocoder gave for it.
package com.baidu.location;

import java.util.List;

public class BDLocation {

    /**
     * Position from satellites (the GPS provider).
     */
    public static final int TypeGpsLocation = 61;
    /**
     * No position: missing permission, location services off, or nothing obtained in time.
     */
    public static final int TypeCriteriaException = 62;
    /**
     * Position from the network provider.
     */
    public static final int TypeNetWorkLocation = 161;
    /**
     * Offline positioning failed. This stand-in has no offline positioning, so it never reports
     * this type.
     */
    public static final int TypeOffLineLocationFail = 167;

    String time;
    String province;
    String city;
    String district;
    String street;
    String streetNumber;
    double latitude;
    double longitude;
    int locType;
    List<Poi> poiList;

    /**
     * When the position was found, as yyyy-MM-dd HH:mm:ss.
     */
    public String getTime() {
        return time;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getLocType() {
        return locType;
    }

    /**
     * Nearby places, nearest first, or null when they were not asked for or not found.
     */
    public List<Poi> getPoiList() {
        return poiList;
    }
}
