/*
 * Signs in u1001 from a JSON profile, then opens SecurityChatActivity with u1002 as the peer
 * through the intent extras. It types a message and clicks send, then drains the main looper and
 * expects one row in the list. It then builds a second activity from the same intent and expects
 * that row again, so the message must outlive the first activity.
 */
package com.neusoft.snap.activities.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.snap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A secure message the user sends shows at once and is still there when the chat is opened again. */
@RunWith(RobolectricTestRunner.class)
public class SecurityChatActivityTest {

    @Test
    public void sentMessageShowsAndIsKeptForThePair() {
        // The current user has to be set before the activity is built, because the chat pairs this
        // user with the userId extra.
        UserProfileManager.getInstance().updateCurrentUserInfo("{\"userId\":\"u1001\",\"userName\":\"zhangsan\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecurityChatActivity.class);
        intent.putExtra("userId", "u1002");
        intent.putExtra("name", "lisi");
        SecurityChatActivity chat = Robolectric.buildActivity(SecurityChatActivity.class, intent).setup().get();
        ((EditText) chat.findViewById(R.id.security_chat_input)).setText("你好");
        chat.findViewById(R.id.security_chat_send).performClick();
        // Runs the queued main-looper work so that anything the send posted has reached the list
        // adapter before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) chat.findViewById(R.id.security_chat_list)).getAdapter().getCount());

        // Both activities use the same intent, so they have the same pair. A count of exactly 1
        // means the message was found again and not added twice.
        SecurityChatActivity reopened = Robolectric.buildActivity(SecurityChatActivity.class, intent).setup().get();
        assertEquals(1, ((ListView) reopened.findViewById(R.id.security_chat_list)).getAdapter().getCount());
    }
}
