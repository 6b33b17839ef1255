package com.neusoft.snap.utils;

import android.content.Context;
import android.text.TextUtils;

import com.neusoft.nmaf.utils.MyKeyValuesStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

/**
 * A persistent cookie store which implements the Apache HttpClient CookieStore interface: a cookie
 * repository is maintained in memory and all cookies are persisted to a MyKeyValuesStore. Expired
 * cookies are cleared when the store is loaded.
 */
public class SnapCookieStore implements CookieStore {

    private static final String LOG_TAG = SnapCookieStore.class.getSimpleName();

    private static final String COOKIE_PREFS = "CookiePrefsFile";//存放cookie的存储文件名字
    private static final String COOKIE_NAME_STORE = "names";
    private static final String COOKIE_NAME_PREFIX = "cookie_";

    private boolean omitNonPersistentCookies = false;

    private final MyKeyValuesStore cookiePrefs;
    private final ConcurrentHashMap<String, Cookie> cookies;//存放的cookie的Map

    /**
     * Construct a persistent cookie store.
     * 构造函数
     * @param context Context to attach cookie store to.
     */
    public SnapCookieStore(Context context) {
        // cookies are locally persisted in their own store
        cookiePrefs = new MyKeyValuesStore(COOKIE_PREFS);
        cookies = new ConcurrentHashMap<String, Cookie>();
        // restore any previous stored cookies
        String storedCookieNames = cookiePrefs.getString(COOKIE_NAME_STORE, null);
        if (storedCookieNames != null) {//以英文逗号分隔
            String[] cookieNames = TextUtils.split(storedCookieNames, ",");
            for (String name : cookieNames) {
                String encodedCookie = cookiePrefs.getString(COOKIE_NAME_PREFIX + name, null);
                if (encodedCookie != null) {
                    Cookie decodedCookie = decodeCookie(encodedCookie);
                    if (decodedCookie != null) {//Cookie不为空，则将其分配到Cookie的ConcurentHashMap上
                        cookies.put(name, decodedCookie);
                    }
                }
            }
            // clear any expired cookies
            clearExpired(new Date());//则通过时间来清空过期的Cookie
        }
    }

    /**
     * 获取cookie的主键
     * @param cookie
     * @return String
     */
    public String getCookieNameKey(Cookie cookie){
    	String rtn = cookie.getName() + cookie.getDomain() + (cookie.getPath() != null ? cookie.getPath() : "");
    	return rtn;
    }
    

    @Override
    public void addCookie(Cookie cookie) {
        if (!omitNonPersistentCookies || cookie.isPersistent()) {
            // create unique cookie name//生成唯一的cookie名字，采用cookie的名字+域名+路径名
            String name = getCookieNameKey(cookie);
            // set cookie, and persist it//设置cookie，并持久化
            if(!cookie.isExpired(new Date())){
            	cookies.put(name, cookie);
            	MyKeyValuesStore.Editor prefsWriter = cookiePrefs.edit();
            	prefsWriter.putString(COOKIE_NAME_STORE, TextUtils.join(",", cookies.keySet()));
            	prefsWriter.putString(COOKIE_NAME_PREFIX + name, encodeCookie(cookie));
            	prefsWriter.commit();
            }else{
            	cookies.remove(name);
            	MyKeyValuesStore.Editor prefsWriter = cookiePrefs.edit();
            	prefsWriter.putString(COOKIE_NAME_STORE, TextUtils.join(",", cookies.keySet()));
            	prefsWriter.remove(COOKIE_NAME_PREFIX + name);
            	prefsWriter.commit();
            }
            

        }
    }

    @Override
    public void clear() {
        // clear persisted cookies//清空持久化cookies
        // clear in-memory cookies//清空内存中的cookies
        MyKeyValuesStore.Editor prefsWriter = cookiePrefs.edit();
        for (String name : cookies.keySet()) {
            prefsWriter.remove(COOKIE_NAME_PREFIX + name);
        }
        prefsWriter.remove(COOKIE_NAME_STORE);
        prefsWriter.commit();
        cookies.clear();
    }

    @Override
    public boolean clearExpired(Date date) {
        boolean clearedAny = false;
        MyKeyValuesStore.Editor prefsWriter = cookiePrefs.edit();
        for (Map.Entry<String, Cookie> entry : cookies.entrySet()) {//遍历cookies
            String name = entry.getKey();
            Cookie cookie = entry.getValue();
            if (cookie.isExpired(date)) {
                // clear in-memory,若内存中的cookie过期则移除，并同时移除持久化文件中的cookie
                cookies.remove(name);
                // clear persisted cookies
                prefsWriter.remove(COOKIE_NAME_PREFIX + name);
                // indicate cookies were cleared
                clearedAny = true;
            }
        }
        // update names in persisted cookies
        if (clearedAny) {//如果有过期的cookie，则更新存储中的COOKIE_NAME_STORE
            prefsWriter.putString(COOKIE_NAME_STORE, TextUtils.join(",", cookies.keySet()));
        }
        prefsWriter.commit();
        return clearedAny;
    }

    @Override
    public List<Cookie> getCookies() {//获取所有cookie
    	return new ArrayList<Cookie>(cookies.values());
    }

    /**
     * Configure whether this cookie store should omit non-persistent cookies. The default is false
     * (non-persistent cookies are stored).
     *
     * @param omit true if non-persistent cookies should be omitted,配置是否忽略非持久性的cookie
     */
    public void setOmitNonPersistentCookies(boolean omit) {
        this.omitNonPersistentCookies = omit;
    }

    /**
     * 移除cookie（内存的和文件存储的一起）
     * @param cookie
     */
    public void deleteCookie(Cookie cookie){
    	String name = getCookieNameKey(cookie);
    	cookies.remove(name);
    	MyKeyValuesStore.Editor prefsWriter = cookiePrefs.edit();
        prefsWriter.remove(COOKIE_NAME_PREFIX + name);
        prefsWriter.commit();
    }
    
    /**
     * Serializes Cookie object into a JSON String
     *
     * @param cookie cookie to be encoded, can be null
     * @return cookie encoded as String
     */
    protected String encodeCookie(Cookie cookie) {
        String rtn = null;
        if (cookie != null) {
            try {
            	JSONObject jo = new JSONObject();
            	jo.put("name", cookie.getName());
            	jo.put("value",cookie.getValue());
            	jo.put("comment",cookie.getComment());
            	jo.put("domain",cookie.getDomain());
            	if(cookie.getExpiryDate()!=null){
            		jo.put("expiryDate",cookie.getExpiryDate().getTime());
            	}
            	jo.put("path",cookie.getPath());
            	jo.put("version",cookie.getVersion());
            	jo.put("secure",cookie.isSecure());
            	rtn = jo.toString();
            } catch (Exception ex) {
            	ex.printStackTrace();
            }

        }
        return rtn;
    }

    /**
     * Returns cookie decoded from its JSON string
     *
     * @param cookieString encoded cookie string
     * @return decoded cookie or null if the string could not be parsed
     */
    protected Cookie decodeCookie(String cookieString) {
    	Cookie rtn = null;
        try {
        	JSONObject jo = new JSONObject(cookieString);
        	String name = MyJsonUtils.getString(jo, "name");
        	String value = MyJsonUtils.getString(jo, "value");
        	rtn = new BasicClientCookie(name,value);
        	((BasicClientCookie)rtn).setComment(MyJsonUtils.getString(jo, "comment"));
        	((BasicClientCookie)rtn).setDomain(MyJsonUtils.getString(jo, "domain"));
        	Long time = MyJsonUtils.getLong(jo, "expiryDate");
        	if(time != null){
        		Date expiryDate = new Date(time);
        		((BasicClientCookie)rtn).setExpiryDate(expiryDate);
        	}else{
        		((BasicClientCookie)rtn).setExpiryDate(null);
        	}
        	((BasicClientCookie)rtn).setPath(MyJsonUtils.getString(jo,"path"));
        	((BasicClientCookie)rtn).setVersion(MyJsonUtils.getInt(jo,"version", 0));
        	((BasicClientCookie)rtn).setSecure(MyJsonUtils.getBoolean(jo, "secure", false));
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        return rtn;
    }
   

}
