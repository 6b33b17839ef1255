// Stand-in for the Baidu map SDK's forward geocode result; GeoCoder here only reverse geocodes.
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
