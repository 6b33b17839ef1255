/*
 * Drives user u1002's profile screen with Robolectric and checks two things: what the screen
 * shows, and what the server's store holds afterwards. Every test enters through myProfile, which
 * reaches the screen from the main tabs after a login. edit opens the editor for one row, types a
 * value and submits it. crop plays the external crop app in the avatar test. Results from child
 * screens come back through receiveResult, because the test delivers them instead of the system.
 */
package com.neusoft.snap.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.ImagePagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** My profile from the "me" tab: view it, edit a text field and the gender, change and view the avatar. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    @Before
    public void storageIsThere() {
        // Runs before each test. Storage reads as mounted, so the avatar test can write its
        // cropped picture as a real file at the path the screen chose.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Clicks settings, then account management, and takes the next started screen, which must be a
     * DetailedInfo. The wait on the name field means the profile has loaded by the time the screen
     * is returned, so callers can read the other fields at once.
     */
    private static Activity myProfile() {
        Activity main = Host.login("lisi", "ls123456");
        main.findViewById(R.id.btn_setting).performClick();
        main.findViewById(R.id.acount_manage).performClick();
        Activity info = Host.next(main, 3000);
        assertTrue(info instanceof DetailedInfo);
        assertTrue(Host.waitFor(() -> "lisi".equals(text(info, R.id.detail_info_name)), 5000));
        return info;
    }

    /**
     * Reads any TextView, EditText included, as a String. A missing id fails with a
     * NullPointerException and a view of another kind with a ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The store's record for u1002, keyed by field name, so tests can compare the saved value with
     * the shown one.
     */
    private static Map<String, Object> me() {
        return Host.server().store.users.get("u1002");
    }

    /**
     * Does not check whether the editor finished. The caller decides: a saved signature finishes
     * it, while a refused email leaves it open.
     */
    private static Activity edit(Activity info, int row, String value) {
        info.findViewById(row).performClick();
        Activity edit = Host.next(info, 3000);
        assertTrue(edit instanceof EditInfoActivity);
        ((EditText) edit.findViewById(R.id.edit_info_et)).setText(value);
        // The submit action is the right area of the custom title bar, whose id lives in the UI
        // library's own R class.
        edit.findViewById(com.neusoft.libuicustom.R.id.right_layout).performClick();
        return edit;
    }

    @Test
    public void editingMySignatureIsKeptByTheServerAndShown() {
        Activity info = myProfile();
        assertEquals("13800000002", text(info, R.id.detail_info_phone));
        Activity edit = edit(info, R.id.detail_info_sign_layout, "热爱生活");
        assertTrue(Host.waitFor(edit::isFinishing, 5000));
        // A finished screen's result is not routed to its caller here. The result code and intent
        // are therefore passed to the profile by hand before its sign field is read.
        shadowOf(info).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("热爱生活", text(info, R.id.detail_info_sign));
        assertEquals("热爱生活", me().get("introduce"));
    }

    @Test
    public void aMalformedEmailIsRefusedBeforeAsking() {
        Activity info = myProfile();
        Activity edit = edit(info, R.id.detail_info_email_layout, "not-an-email");
        // The toast is already there right after the submit, the editor stays open and the stored
        // email is unchanged, so the address is refused without a request.
        assertEquals("邮箱输入不正确,请重新输入", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals("lisi@snap.example", me().get("email"));
    }

    @Test
    public void changingMyGenderIsSavedWhenThePickerCloses() {
        Activity info = myProfile();
        assertEquals("女", text(info, R.id.detail_info_sex));
        info.findViewById(R.id.detail_info_sex_layout).performClick();
        // The gender group only becomes visible after the row is clicked.
        assertTrue(info.findViewById(R.id.detail_info_sex_group).isShown());
        info.findViewById(R.id.detail_info_sex_man).performClick();
        // Back closes the picker, and closing it is what triggers the save. The final assertion
        // checks that back did not also finish the profile screen.
        info.onBackPressed();
        assertTrue(Host.waitFor(() -> "男".equals(text(info, R.id.detail_info_sex)), 5000));
        assertEquals("男", me().get("gender"));
        assertFalse(info.isFinishing());
    }

    /** Plays the crop app: writes its picture where it was asked to and answers OK. */
    private static void crop(Activity info) throws Exception {
        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The screen names the output file in the crop intent's "output" extra. A 20x20 JPEG at
        // quality 90 is written there, and RESULT_OK is returned with an empty intent because the
        // picture travels by file.
        Uri out = crop.getParcelableExtra("output");
        Bitmap picture = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream os = new FileOutputStream(new File(out.getPath()))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void myAvatarChangesFromTheGalleryOrTheCameraAndShowsFullSize() throws Exception {
        Activity info = myProfile();
        ((View) info.findViewById(R.id.detail_info_head_img_tv).getParent()).performClick();
        assertTrue(info.findViewById(R.id.detailinfopanel).isShown());
        // Child 1 of the panel is the album entry and child 0 the camera entry, so reordering the
        // panel's children breaks both paths.
        View album = ((android.view.ViewGroup) info.findViewById(R.id.detailinfopanel)).getChildAt(1);
        album.performClick();
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        crop(info);
        assertTrue(Host.waitFor(() -> Host.server().store.avatars.containsKey("u1002"), 5000));
        assertTrue(Host.waitFor(() -> info.getString(R.string.changephotosuccess).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Removing the uploaded avatar lets the same containsKey check detect the camera path's
        // upload.
        Host.server().store.avatars.remove("u1002");

        ((View) info.findViewById(R.id.detail_info_head_img_tv).getParent()).performClick();
        ((android.view.ViewGroup) info.findViewById(R.id.detailinfopanel)).getChildAt(0).performClick();
        Intent camera = shadowOf(info).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, new Intent());
        crop(info);
        assertTrue(Host.waitFor(() -> Host.server().store.avatars.containsKey("u1002"), 5000));

        info.findViewById(R.id.detail_info_head_img).performClick();
        Intent full = shadowOf(info).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), full.getComponent().getClassName());
        // The full-size viewer gets the avatar URL, which contains the user id.
        assertTrue(full.getStringArrayExtra("image_urls")[0].contains("u1002"));
    }
}
