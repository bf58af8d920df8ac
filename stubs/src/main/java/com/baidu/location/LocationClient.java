// Stand-in for the Baidu location SDK's LocationClient: one position per start, through Android's
// LocationManager and Geocoder.
// start() needs the fine or coarse location permission, takes the enabled providers (GPS only when
// the option allows it, and network), reports the newest last known position, or else asks each
// provider for a single update and reports the first one. Address and nearby places come from the
// Geocoder on a worker thread. Listeners are called on the main thread. Without a position:
// diagnostic 4 (no location permission), 5 (location services off) or 9 (nothing within 30
// seconds), with type TypeCriteriaException.
package com.baidu.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {

    private static final long TIMEOUT_MS = 30000;
    private static final int MAX_PLACES = 10;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private final List<LocationListener> updates = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private LocationManager locationManager;
    private boolean started;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            fail(9, "no position could be obtained");
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        started = true;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            fail(4, "no location permission");
            return;
        }
        List<String> providers = new ArrayList<>();
        if (option.openGps && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        if (providers.isEmpty()) {
            fail(5, "location services are off");
            return;
        }
        try {
            Location newest = null;
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (accepted(location) && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            if (newest != null) {
                report(newest);
                return;
            }
            for (String provider : providers) {
                LocationListener update = new SingleUpdate();
                updates.add(update);
                locationManager.requestSingleUpdate(provider, update, Looper.getMainLooper());
            }
            handler.postDelayed(timeout, TIMEOUT_MS);
        } catch (SecurityException e) {
            fail(4, "no location permission");
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(timeout);
        for (LocationListener update : updates) {
            locationManager.removeUpdates(update);
        }
        updates.clear();
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean accepted(Location location) {
        return location != null && (option.enableSimulateGps || !location.isFromMockProvider());
    }

    private void fail(int diagnosticType, String message) {
        stop();
        for (BDAbstractLocationListener listener : listeners) {
            listener.onLocDiagnosticMessage(BDLocation.TypeCriteriaException, diagnosticType, message);
        }
    }

    /**
     * Fills in the address and places off the main thread, then reports on it unless stopped.
     */
    private void report(final Location location) {
        handler.removeCallbacks(timeout);
        final BDLocation result = new BDLocation();
        result.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(location.getTime()));
        result.latitude = location.getLatitude();
        result.longitude = location.getLongitude();
        result.locType = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if ((option.isNeedAddress || option.isNeedLocationPoiList) && Geocoder.isPresent()) {
                    lookUp(result);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (started) {
                            for (BDAbstractLocationListener listener : listeners) {
                                listener.onReceiveLocation(result);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The Geocoder's first answer gives the address; every answer with a name is a nearby place.
     * Without an answer (no network, nothing known) the address and places stay empty.
     */
    private void lookUp(BDLocation result) {
        List<Address> addresses;
        try {
            addresses = new Geocoder(context).getFromLocation(result.latitude, result.longitude, MAX_PLACES);
        } catch (IOException e) {
            return;
        }
        if (addresses == null || addresses.isEmpty()) {
            return;
        }
        if (option.isNeedAddress) {
            Address address = addresses.get(0);
            result.province = address.getAdminArea();
            result.city = address.getLocality();
            result.district = address.getSubLocality();
            result.street = address.getThoroughfare();
            result.streetNumber = address.getSubThoroughfare();
        }
        if (option.isNeedLocationPoiList) {
            result.poiList = new ArrayList<>();
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                if (address.getFeatureName() != null) {
                    String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "";
                    result.poiList.add(new Poi(line, address.getFeatureName(), i));
                }
            }
        }
    }

    private class SingleUpdate implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // The first accepted update wins; the other providers' requests are dropped.
            if (started && accepted(location)) {
                for (LocationListener update : updates) {
                    locationManager.removeUpdates(update);
                }
                updates.clear();
                report(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
