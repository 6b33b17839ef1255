/*
 * Routes the app's HTTP calls through one shared asynchronous client, and each method family picks
 * the URL root placed before the given path. Every request method goes through getClient, which
 * creates the client on first use. On each call, getClient also checks that the client still holds
 * a valid cookie store and installs a SnapCookieStore built from the application object when it
 * does not, so cookies carry across requests. The request methods differ mainly in the prefix they
 * add: the main mobile root, the pan or pan-group root, the cloud-push root, the file root, the
 * task root, or none for callers that pass full addresses.
 */
package com.neusoft.snap.utils;

import android.content.Context;

import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.AsyncHttpClient;
import com.neusoft.nmaf.network.http.AsyncHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.SnapApplication;

import org.apache.http.HttpEntity;

public class SnapHttpClient {
    public static int index = 0;
    /**
     * These roots are computed once when the class loads, so a later change to the server root
     * does not reach them; the private and pan helpers below instead read their UrlConstant root
     * on every call.
     */
    public static String BASE_URL3 = UrlConstant.getServerRoot() + "snap-app-task/mobile";
    public static String BASE_URL4 = UrlConstant.getServerRoot() + "snap-app-pan/mobile/";
    private static String BASE_URL_INTENT = UrlConstant.getServerRoot() + "snap-app-task/mobile";
    /**
     * Created lazily by getClient and shared by every caller; apart from validCookieStore, which
     * getClient calls after the null check, it is reached only through getClient.
     */
    private static AsyncHttpClient client = null;

    /**
     * Order matters: the client must exist before validCookieStore runs, since that method
     * dereferences it with no null check of its own.
     */
    public static AsyncHttpClient getClient() {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        validCookieStore();
        return client;
    }

    /**
     * Runs on every getClient call, so a store the client reports as invalid is replaced before
     * the next request is sent.
     */
    private static void validCookieStore() {
        if (!client.isValidCookieStore()) {
            client.setCookieStore(new SnapCookieStore(SnapApplication.getApplication()));
        }
    }

    /**
     * Prefixes the main mobile root; a path "/x" becomes that root immediately followed by "/x",
     * because getAbsoluteUrl joins the two with no separator.
     */
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient().get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void get(String url, AsyncHttpResponseHandler responseHandler) {
        getClient().get(getAbsoluteUrl(url), responseHandler);
    }
    /**
     * Sends the URL exactly as given, so callers must pass a full address; the params overload
     * below does the same.
     */
    public static void getDirect(String url, AsyncHttpResponseHandler responseHandler) {
        getClient().get(url, responseHandler);
    }
    public static void getDirect(String url, RequestParams params,AsyncHttpResponseHandler responseHandler) {
        getClient().get(url,params, responseHandler);
    }
    /**
     * The pan and pan-group methods differ only in the root, which is read from UrlConstant on
     * each call.
     */
    public static void getPan(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient().get(getPanUrl(url), params, responseHandler);
    }
    public static void getPanGroup(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient().get(getPanGroupUrl(url), params, responseHandler);
    }

    public static void postPan(String url, RequestParams params, AsyncHttpResponseHandler responseHandler){
        getClient().post(getPanUrl(url), params, responseHandler);
    }

    public static void postPanGruop(String url, RequestParams params, AsyncHttpResponseHandler responseHandler){
        getClient().post(getPanGroupUrl(url), params, responseHandler);
    }
    /**
     * Despite the name, both getIntent overloads send url unchanged; only the HttpEntity overload
     * of postIntent adds the task root.
     */
    public static void getIntent(String url, AsyncHttpResponseHandler responseHandler) {
        getClient().get(url, responseHandler);
    }
    public static void getIntent(String url, RequestParams params,AsyncHttpResponseHandler responseHandler) {
        getClient().get(url, params, responseHandler);
    }
    public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient().post(context, getAbsoluteUrl(url), params, responseHandler);
    }
    public static void postIntent(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient().post(context, url, params, responseHandler);
    }
    /**
     * Posts a raw entity with an explicit content type under BASE_URL_INTENT, the task root fixed
     * at class load.
     */
    public static void postIntent(Context context , String url, HttpEntity params, String contentType, AsyncHttpResponseHandler responseHandler){
        getClient().post(context, getAbsoluteUrlIntent(url), params, contentType, responseHandler);
    }
    public static void postIntent(String url, AsyncHttpResponseHandler responseHandler) {
        getClient().post(url, responseHandler);
    }
    public static void post(Context context , String url, HttpEntity params, String contentType, AsyncHttpResponseHandler responseHandler){
        getClient().post(context, getAbsoluteUrl(url), params, contentType, responseHandler);
    }
    /**
     * Same as the entity post above, but with no prefix added to url.
     */
    public static void postN(Context context , String url, HttpEntity params, String contentType, AsyncHttpResponseHandler responseHandler){
        getClient().post(context, url, params, contentType, responseHandler);
    }

    /**
     * The file root is concatenated directly, so url must carry any separator it needs.
     */
    public static void postFile(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler){

        getClient().post(context, UrlConstant.getFileUrl() + url, params, responseHandler);
    }
    /**
     * Sends the same request as post(Context, String, ...); only the argument order differs.
     */
    public static void post(String url, Context context, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient().post(context, getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient().post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, AsyncHttpResponseHandler responseHandler) {
        getClient().post(getAbsoluteUrl(url), responseHandler);
    }

    public static void postDirect(String url, AsyncHttpResponseHandler responseHandler){
        getClient().post(url,responseHandler);
    }

    public static void postDirect(String url,RequestParams params, AsyncHttpResponseHandler responseHandler){
        getClient().post(url,params,responseHandler);
    }

    /**
     * Posts to the main mobile root itself, with no path appended.
     */
    public static void post(RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient().post(UrlConstant.getMainMobileUrls(), params, responseHandler);
    }

    /**
     * Plain concatenation: no slash is added or removed between the root and the path.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return UrlConstant.getMainMobileUrls() + relativeUrl;
    }
    private static String getAbsoluteUrlIntent(String relativeUrl) {
        return BASE_URL_INTENT + relativeUrl;
    }

    public static String getPanUrl(String relativeUrl){
        return UrlConstant.getPanUrl() + relativeUrl;
    }
    public static String getPanGroupUrl(String relativeUrl){
        return UrlConstant.getPanGroupUrl() + relativeUrl;
    }

    /**
     * Cancels requests the client tracks for this context, passing true as the second flag;
     * overloads that take no Context hand none to the client.
     */
    public static void canelRequest(Context context) {
        getClient().cancelRequests(context, true);
    }

    /**
     * Goes through getClient, so a valid cookie store is in place before the client's clearCookie
     * runs.
     */
    public static void clearCookie() {
        getClient().clearCookie();
    }

    /**
     * Both of these pass url through untouched, like getDirect and postDirect.
     */
    public static void pinganget(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient().get(url, params, responseHandler);
    }

    public static void pinganpost(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient().post(url, params, responseHandler);
    }

    /**
     * 推送请求url
     * @param url
     * @param params
     * @param responseHandler
     */
    public static void postcloud(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // Prefixes the cloud-push root through getCloudUrl before posting.
        getClient().post(getCloudUrl(url), params, responseHandler);
    }

    private static String getCloudUrl(String relativeUrl) {
        return UrlConstant.getCloudPushUrl() + relativeUrl;
    }

}
