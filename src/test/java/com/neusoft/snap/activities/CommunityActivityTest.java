/*
 * Follows the work tab's community tile to CommunityActivity and checks that its WebView was
 * pointed at the server's /portal/ page. Since the shadow WebView renders nothing, the same
 * address is then fetched over HTTP to prove the page exists and is HTML.
 */
package com.neusoft.snap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

/** The community page from the work tab's tile, in the app's WebView at the portal server. */
@RunWith(RobolectricTestRunner.class)
public class CommunityActivityTest {

    @Test
    public void theCommunityTileOpensThePortalPage() throws Exception {
        Activity main = Host.login("lisi", "ls123456");
        // The tile sits in the work tab, which must be selected and built first, so the tile is
        // waited for up to 3000 ms.
        main.findViewById(R.id.btn_work).performClick();
        Host.waitFor(() -> main.findViewById(R.id.task_community) != null, 3000);
        main.findViewById(R.id.task_community).performClick();
        Activity community = Host.next(main, 3000);
        assertTrue(community instanceof CommunityActivity);
        WebView web = (WebView) community.findViewById(R.id.community_webview);
        // The address is derived from the server base, so the page follows whichever server the
        // test runs against.
        assertEquals(Host.server().base() + "/portal/", shadowOf(web).getLastLoadedUrl());
        // the page it opens is there (the host's WebView draws none)
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // A 200 with a text/html type shows the loaded address serves a real page.
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getContentType().startsWith("text/html"));
    }
}
