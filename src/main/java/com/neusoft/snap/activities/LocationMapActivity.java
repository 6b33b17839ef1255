/*
 * Runs one location request through the Baidu LocationClient and then a reverse geocode on the
 * fix. The location callback stores the fix, shows its coordinates as a provisional address and
 * enables send; the geocode callback, when it finds any POI, replaces the address with the first
 * POI's name. Both callbacks write the shared location and address fields that sendLocation packs
 * into the result.
 */
package com.neusoft.snap.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.R;

/**
 * Finds where the device is and names the place; "send" returns the position to the chat that
 * started this screen for a result, as the extras latitude, longitude (double) and address.
 */
public class LocationMapActivity extends NmafFragmentActivity {

    private LocationClient locationClient;
    private GeoCoder geoCoder;
    private TextView tvAddress;
    private SnapTitleBar titleBar;
    /**
     * Null until the first fix; sendLocation does nothing while it is null.
     */
    private BDLocation location;
    /**
     * Holds the coordinate text until a POI name replaces it, so a send before the geocode answers
     * returns the coordinates as the address.
     */
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_map);
        tvAddress = (TextView) findViewById(R.id.location_address);
        tvAddress.setText(R.string.location_locating);
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.location_title));
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightLayoutText(getString(R.string.location_send));
        // Nothing can be sent before the position is known.
        titleBar.setRightLayoutEnabled(false);
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLocation();
            }
        });

        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                // A missing or empty POI list leaves the coordinate text in place; only the first
                // POI's name is used.
                if (result != null && result.getPoiList() != null && !result.getPoiList().isEmpty()) {
                    address = result.getPoiList().get(0).name;
                    tvAddress.setText(address);
                }
            }
        });

        locationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // bd09ll asks for Baidu's latitude/longitude coordinates, and those same values go to the
        // geocoder and into the result.
        option.setCoorType("bd09ll");
        // Below 1000 ms the client reports one fix and stops.
        option.setScanSpan(0);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                location = bdLocation;
                address = getString(R.string.location_coordinates, bdLocation.getLatitude(),
                        bdLocation.getLongitude());
                tvAddress.setText(address);
                titleBar.setRightLayoutEnabled(true);
                // The reverse geocode is requested only after a fix, with the same latitude and
                // longitude, and answers through the listener set above.
                geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(
                        new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude())));
            }
        });
        locationClient.start();
    }

    private void sendLocation() {
        // Guards a click that arrives before any fix, although send stays disabled until then.
        if (location == null) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("latitude", location.getLatitude());
        data.putExtra("longitude", location.getLongitude());
        data.putExtra("address", address);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Both the location client and the geocoder are created in onCreate and released here,
        // client first.
        locationClient.stop();
        geoCoder.destroy();
        super.onDestroy();
    }
}
