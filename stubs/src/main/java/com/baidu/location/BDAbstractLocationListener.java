// Stand-in for the Baidu location SDK's BDAbstractLocationListener: what LocationClient reports
// to. onReceiveLocation gets each position; onLocDiagnosticMessage tells why none was found.
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);

    /**
     * Hot-spot news of the connected Wi-Fi. This stand-in does not watch Wi-Fi, so it never calls
     * it.
     */
    public void onConnectHotSpotMessage(String connectWifiMac, int hotSpotState) {
    }

    /**
     * @param locType        the kind of result, one of BDLocation's Type constants
     * @param diagnosticType 4: no location permission, 5: location services off, 9: no position
     *                       could be obtained
     */
    public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
    }
}
