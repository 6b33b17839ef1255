// Stand-in for the Baidu map SDK's place search; it holds nothing to release.
package com.baidu.mapapi.search.poi;

public class PoiSearch {

    public void destroy() {
    }
}
