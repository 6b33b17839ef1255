// Stand-in for the Baidu map SDK's geocoder: the reverse geocode is handed to Android's own
// android.location.Geocoder, off the main thread, and the result comes back on the main thread.
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {

    private static final int MAX_RESULTS = 10;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    private GeoCoder(Context context) {
        this.context = context;
    }

    public static GeoCoder newInstance() {
        return new GeoCoder(SDKInitializer.getContext());
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** Looks up the places at the option's point; the listener gets a result whose list is null on failure. */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final LatLng point = option.location;
        if (point == null) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ReverseGeoCodeResult result = new ReverseGeoCodeResult(lookUp(point));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onGetReverseGeoCodeResult(result);
                        }
                    }
                });
            }
        }).start();
        return true;
    }

    private List<PoiInfo> lookUp(LatLng point) {
        List<Address> addresses;
        try {
            addresses = new Geocoder(context).getFromLocation(point.latitude, point.longitude, MAX_RESULTS);
        } catch (Exception e) {
            return null;
        }
        if (addresses == null) {
            return null;
        }
        List<PoiInfo> pois = new ArrayList<PoiInfo>();
        for (Address address : addresses) {
            PoiInfo poi = new PoiInfo();
            poi.name = address.getFeatureName() != null ? address.getFeatureName() : address.getAddressLine(0);
            poi.location = address.hasLatitude() && address.hasLongitude()
                    ? new LatLng(address.getLatitude(), address.getLongitude()) : point;
            pois.add(poi);
        }
        return pois;
    }

    /** Releases the listener; a lookup still running reports to no one. */
    public void destroy() {
        listener = null;
    }
}
