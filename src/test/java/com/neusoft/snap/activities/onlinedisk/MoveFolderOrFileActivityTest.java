/*
 * Moves one folder of the personal disk into another through MoveFolderOrFileActivity, using the
 * app's own HTTP client for setup and checking. The test logs in, creates two folders with pan,
 * reads their ids from the root listing, and starts the move screen with the folder to move as its
 * move list. After it picks the target and presses the title bar's right button, it lists the
 * target folder to confirm the move. logOut resets the login after each test.
 */
package com.neusoft.snap.activities.onlinedisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.vo.FileVO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** A folder of the personal disk is moved into another folder picked on the move screen. */
@RunWith(RobolectricTestRunner.class)
public class MoveFolderOrFileActivityTest {

    /** The login is kept in singletons that outlive the test's application: log out of it. */
    @After
    public void logOut() {
        UserProfileManager.getInstance().setAutoLogin(false);
        ImProvider.getInstance().close();
    }

    @Test
    public void movesFolderIntoPickedFolder() {
        assertNotNull(Host.login("lisi", "ls123456"));
        // Both folders are created at the root, id "0".
        pan("createdir", "dirName", "目标", "parentId", "0");
        pan("createdir", "dirName", "资料", "parentId", "0");
        JSONArray dirs = pan("filelist", "parentId", "0").optJSONArray("dir");
        String targetId = null;
        FileVO moved = new FileVO();
        // Walks the root's folders by name. The id of 目标 becomes the target, and 资料 is described
        // as a FileVO of type "dir" for the move list.
        for (int i = 0; i < dirs.length(); i++) {
            JSONObject dir = dirs.optJSONObject(i);
            if ("目标".equals(dir.optString("name"))) {
                targetId = dir.optString("id");
            } else if ("资料".equals(dir.optString("name"))) {
                moved.setId(dir.optString("id"));
                moved.setName("资料");
                moved.setFileType("dir");
            }
        }
        ArrayList<FileVO> moveList = new ArrayList<FileVO>();
        moveList.add(moved);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoveFolderOrFileActivity.class);
        // The extras give the folder the move starts from, its title, the personal disk type, the
        // items to move and the multi mode flag.
        intent.putExtra(PanUtils.CURRENT_PATH_ID, "0");
        intent.putExtra(PanUtils.CURRENT_PATH_NAME, "我的网盘");
        intent.putExtra(PanUtils.PAN_TYPE, PanUtils.PERSONAL_PAN);
        intent.putExtra(PanUtils.MOVE_FILE_LIST, moveList);
        intent.putExtra(PanUtils.MULTI_MODE, false);
        final MoveFolderOrFileActivity activity = Robolectric.buildActivity(MoveFolderOrFileActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.move_file_list);
        // Waits up to 10 s for folder rows; the count assertion below checks the outcome.
        Host.waitFor(() -> list.getAdapter().getCount() > 0, 10000);

        // The folder being moved is not offered as a target.
        assertEquals(1, list.getAdapter().getCount());
        // The adapter's items are the folder names themselves.
        assertEquals("目标", list.getAdapter().getItem(0));
        // A click at position 0 with no view picks that folder as the target.
        list.performItemClick(null, 0, 0);
        ((SnapTitleBar) activity.findViewById(R.id.title_bar)).getRightLayout().performClick();
        // The right button sends the move, and the screen finishing marks it done.
        assertTrue(Host.waitFor(activity::isFinishing, 10000));
        // Listing the target by its id shows the moved folder as its only subfolder.
        JSONArray inTarget = pan("filelist", "parentId", targetId).optJSONArray("dir");
        assertEquals(1, inTarget.length());
        assertEquals("资料", inTarget.optJSONObject(0).optString("name"));
    }

    /** One call of the personal disk, answered before it returns. */
    private static JSONObject pan(String url, String... params) {
        // params alternate key and value, so ("parentId", "0") gives parentId=0. An odd count
        // throws ArrayIndexOutOfBoundsException.
        RequestParams requestParams = new RequestParams();
        for (int i = 0; i < params.length; i += 2) {
            requestParams.put(params[i], params[i + 1]);
        }
        // A one-element array lets the anonymous handler pass its reply out.
        final JSONObject[] reply = new JSONObject[1];
        SnapHttpClient.getPan(url, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                reply[0] = response;
            }
        });
        // Only an object reply through onSuccess fills the slot. Otherwise the wait runs out after
        // 10 s and null is returned.
        Host.waitFor(() -> reply[0] != null, 10000);
        return reply[0];
    }
}
