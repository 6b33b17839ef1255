/*
 * Round-trips a list of ContactsInfoVO objects through an Intent extra written to a Parcel and
 * read back. It checks that the fields set on one user survive, and that a user with no fields set
 * also comes back.
 */
package com.neusoft.snap.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SelectedMembersParcelTest {

    /** The member pickers hand the chosen users back through "mySelectUserVOs". */
    @Test
    public void selectedUsersSurviveTheIntent() {
        ContactsInfoVO user = new ContactsInfoVO();
        user.setUserId("u1");
        user.setUserName("张伟");
        user.setAvatarUrl("avatar/u1.png");
        user.setSortLetters("Z");
        user.setAdminState(true);
        user.setHide(1);
        ArrayList<SelectBaseVO> selected = new ArrayList<SelectBaseVO>();
        selected.add(user);
        // An instance with no fields set checks that null fields survive the write and the read.
        selected.add(new ContactsInfoVO());

        Intent intent = new Intent().putParcelableArrayListExtra("mySelectUserVOs", selected);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed before reading; otherwise the CREATOR would start at
        // the end of the written data.
        parcel.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(parcel);
        // The extras are unparcelled with this class loader so that the app's VO classes can be
        // found.
        back.setExtrasClassLoader(getClass().getClassLoader());
        ArrayList<SelectBaseVO> read = back.getParcelableArrayListExtra("mySelectUserVOs");

        ContactsInfoVO u = (ContactsInfoVO) read.get(0);
        // The id and name set through setUserId and setUserName read back through getTargetId and
        // getTargetName.
        assertEquals("u1", u.getTargetId());
        assertEquals("张伟", u.getTargetName());
        assertEquals("avatar/u1.png", u.getAvatarUrl());
        assertEquals("Z", u.getSortLetters());
        assertTrue(u.getAdminState());
        assertEquals(1, u.getHide());
        assertEquals(2, read.size());
        assertNull(read.get(1).getTargetId());
    }
}
