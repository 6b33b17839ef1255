/*
 * Extends the image loader's downloader so each HTTP connection it opens carries a Cookie header
 * built from the stored session cookies. createConnection asks cookieHeader, which filters the
 * cookies by expiry, domain, path and scheme, using domainMatches for the domain test.
 */
package com.neusoft.snap.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import org.apache.http.cookie.Cookie;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * The image loader's downloader: images on the app's servers (avatars, logos, pictures) need the
 * user's session, so each network request carries the cookies of SnapCookieStore that match its
 * host and path.
 */
public class SnapImageDownloader extends BaseImageDownloader {

    public SnapImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        String cookies = cookieHeader(connection.getURL());
        // No header is set when no cookie matches, so requests to other hosts go out without
        // cookies.
        if (cookies.length() > 0) {
            connection.setRequestProperty("Cookie", cookies);
        }
        return connection;
    }

    private String cookieHeader(URL url) {
        String host = url.getHost();
        // A URL with no path is treated as the root, so cookies with path / still match.
        String path = url.getPath().length() == 0 ? "/" : url.getPath();
        Date now = new Date();
        StringBuilder header = new StringBuilder();
        // context is the field inherited from BaseImageDownloader.
        for (Cookie cookie : new SnapCookieStore(context).getCookies()) {
            if (cookie.isExpired(now) || !domainMatches(host, cookie.getDomain())
                    || (cookie.getPath() != null && !path.startsWith(cookie.getPath()))
                    || (cookie.isSecure() && !"https".equals(url.getProtocol()))) {
                continue;
            }
            if (header.length() > 0) {
                header.append("; ");
            }
            // Matching cookies are joined as name=value pairs separated by "; ", for example a=1;
            // b=2.
            header.append(cookie.getName()).append('=').append(cookie.getValue());
        }
        return header.toString();
    }

    private static boolean domainMatches(String host, String domain) {
        // A cookie without a domain is sent to every host.
        if (domain == null || domain.length() == 0) {
            return true;
        }
        String d = domain.startsWith(".") ? domain.substring(1) : domain;
        // A leading dot is dropped and case is ignored: domain .a.b matches a.b and x.a.b but not
        // xa.b.
        return host.equalsIgnoreCase(d) || host.toLowerCase().endsWith("." + d.toLowerCase());
    }
}
