// Stand-in for the Baidu location SDK's LocationClientOption: the settings LocationClient
// follows. Coordinates are always Android's (WGS84): the conversions to the coordinate types
// gcj02, bd09ll and bd09 are the vendor's and are not rebuilt, so setCoorType changes nothing.
package com.baidu.location;

public class LocationClientOption {

    /**
     * Hight_Accuracy uses both the GPS and the network provider.
     */
    public enum LocationMode {
        Hight_Accuracy
    }

    boolean isNeedAddress;
    boolean openGps;
    boolean isNeedLocationPoiList;
    boolean enableSimulateGps;

    public void setLocationMode(LocationMode mode) {
        // Hight_Accuracy is the only mode.
    }

    public void setCoorType(String coorType) {
        // See the top of the file.
    }

    /**
     * Province, city, district and street from the Geocoder.
     */
    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    /**
     * Whether the GPS provider may be used.
     */
    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /**
     * Nearby places from the Geocoder.
     */
    public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) {
        this.isNeedLocationPoiList = isNeedLocationPoiList;
    }

    /**
     * Whether positions from mock providers are accepted.
     */
    public void setEnableSimulateGps(boolean enableSimulateGps) {
        this.enableSimulateGps = enableSimulateGps;
    }

    // The settings below have no effect here: LocationClient reports once per start (no
    // repeated GPS reports), gives no location description, runs in the app's own process and
    // keeps no cache of its own.

    public void setLocationNotify(boolean locationNotify) {
    }

    public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
    }

    public void SetIgnoreCacheException(boolean ignoreCacheException) {
    }
}
