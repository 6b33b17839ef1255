/*
 * Holds the intent extra keys and the process-wide static state shared by the member-selection
 * screens. Callers write limits and mode flags into intents and read them back with defaults,
 * register each selection screen in a static activity stack, and set a static listener. On save,
 * doOnSaveBtnClick checks the minimum count and hands the selection plus the live stack to that
 * listener, which can then finish the screens. Because the stack, listener and group id are
 * static, they outlive any one screen until they are cleared or replaced.
 */
package com.neusoft.snap.activities.im;

import android.app.Activity;
import android.content.Intent;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.views.SelectMembersBottomView;
import com.neusoft.snap.vo.SelectBaseVO;

import java.util.ArrayList;
import java.util.List;

public class SelectMembersUtils {

    public static final String EXTRA_KEY_MAX_SELECT_MEMBERS = "myMaxSelectMembers";
    public static final String EXTRA_KEY_MIN_SELECT_MEMBERS = "myMinSelectMembers";
    public static final String EXTRA_KEY_EXCLUDE_USER_IDS = "myExcludeUserIds";

    public static final String EXTRA_KEY_SELECT_USER_IDS = "mySelectUserIds";
    public static final String EXTRA_KEY_SELECT_USER_VOS = "mySelectUserVOs";

    public static final String EXTRA_KEY_TITLE = "myTitle";
    public static final String EXTRA_KEY_SELECT_MODE = "mySelectMode";
    public static final String EXTRA_KEY_ADD_FRIEND_MODE = "myAddFriendtMode";
    public static final String GROUP_ID = "groupId";

    public static String groupId = null;
    public static int MSG_GROUP_CHANGE_INFO = 0x000b;

    /**
     * Defaults to Integer.MAX_VALUE when the extra is absent, so no extra means no upper limit.
     */
    public static int getMaxSelectMembers(Intent intent) {
        return intent.getIntExtra(EXTRA_KEY_MAX_SELECT_MEMBERS, Integer.MAX_VALUE);
    }

    /**
     * True only when the maximum is exactly 1; an absent extra gives MAX_VALUE and therefore
     * multi-select.
     */
    public static boolean isSingleSelect(Intent intent) {
        return getMaxSelectMembers(intent) == 1;
    }

    /**
     * Defaults to 1, so saving needs at least one member unless the caller lowers it.
     */
    public static int getMinSelectMembers(Intent intent) {
        return intent.getIntExtra(EXTRA_KEY_MIN_SELECT_MEMBERS, 1);
    }

    /**
     * Any non-empty value counts as select mode, and the setter writes a fixed marker string.
     */
    public static boolean isSelectMemberMode(Intent intent) {
        if (intent != null) {
            String mode = intent.getStringExtra(EXTRA_KEY_SELECT_MODE);
            return NMafStringUtils.isNotEmpty(mode);
        }
        return false;
    }

    public static void setSelectMemberMode(Intent intent) {
        if (intent != null) {
            intent.putExtra(EXTRA_KEY_SELECT_MODE, "SELECT_MODE");
        }
    }

    public static boolean isAddFriendMode(Intent intent) {
        if (intent != null) {
            String mode = intent.getStringExtra(EXTRA_KEY_ADD_FRIEND_MODE);
            return NMafStringUtils.isNotEmpty(mode);
        }
        return false;
    }

    public static void setAddFriendMode(Intent intent) {
        if (intent != null) {
            intent.putExtra(EXTRA_KEY_ADD_FRIEND_MODE, "ADD_FRIEND_MODE");
        }
    }

    /**
     * The exclusion list is copied only when present, but min and max are always written, with
     * defaults 1 and MAX_VALUE, so the next screen sees explicit limits.
     */
    public static void copyCommonExtraData(Intent fromIntent, Intent toIntent) {
        ArrayList<String> listExcludeIds = fromIntent.getStringArrayListExtra(EXTRA_KEY_EXCLUDE_USER_IDS);
        if (listExcludeIds != null) {
            toIntent.putExtra(EXTRA_KEY_EXCLUDE_USER_IDS, listExcludeIds);
        }

        int minNumber = fromIntent.getIntExtra(EXTRA_KEY_MIN_SELECT_MEMBERS, 1);
        int maxNumber = fromIntent.getIntExtra(EXTRA_KEY_MAX_SELECT_MEMBERS, Integer.MAX_VALUE);
        toIntent.putExtra(EXTRA_KEY_MIN_SELECT_MEMBERS, minNumber);
        toIntent.putExtra(EXTRA_KEY_MAX_SELECT_MEMBERS, maxNumber);
    }

    /**
     * Insertion order is stack order: the last entry is the top screen, as getTopActivity and
     * finishAllActivity assume.
     */
    private static final List<NmafFragmentActivity> activityStacks
            = new ArrayList<NmafFragmentActivity>();

    /**
     * Returns the live list, not a copy, so a listener that clears it clears the shared stack.
     */
    public static List<NmafFragmentActivity> getActivityStacks() {
        return activityStacks;
    }

    public static void addToActivityStacks(NmafFragmentActivity acy) {
        // Duplicates are skipped, so re-adding a screen keeps its original position.
        if (!activityStacks.contains(acy)) {
            activityStacks.add(acy);
        }
    }

    public static String getCurrentGroupID() {
        return groupId;
    }

    public static void setCurrentGroupID(String currentGroupId) {
        groupId = currentGroupId;
    }

    public static void removeFromActivityStacks(NmafFragmentActivity acy) {
        activityStacks.remove(acy);
    }

    public static void clearActivityStacks() {
        activityStacks.clear();
    }

    /**
     * Stays set until replaced, and invokeListener does nothing while it is null.
     */
    private static SelectMembersListener currentSelectListener;

    public static SelectMembersListener getCurrentSelectListener() {
        return currentSelectListener;
    }

    public static void setCurrentSelectListener(SelectMembersListener listener) {
        currentSelectListener = listener;
    }

    public static void invokeListener(List<SelectBaseVO> listData) {
        if (currentSelectListener != null) {
            currentSelectListener.onSaveDatas(listData, getActivityStacks());
        }
    }

    public static void invokeListener(SelectBaseVO data) {
        // Wraps one item in a list of size 1 so single-item callers reach the same list callback.
        List<SelectBaseVO> listData = new ArrayList<SelectBaseVO>(1);
        listData.add(data);
        invokeListener(listData);
    }

    public static void doOnSaveBtnClick(Activity activity, ArrayList<SelectBaseVO> lstCurrentSelectMembers,
                                        SelectMembersBottomView selectMembersBottom) {
        // A null selection is treated as empty, so with the default minimum of 1 it shows the
        // toast.
        if (lstCurrentSelectMembers == null) {
            lstCurrentSelectMembers = new ArrayList<SelectBaseVO>();
        }
        int minNumber = SelectMembersUtils.getMinSelectMembers(activity.getIntent());
        // For example, minimum 2 with one member selected shows the toast formatted with 2; with
        // two or more, the save button is disabled before the listener runs, and nothing here
        // re-enables it.
        if (lstCurrentSelectMembers.size() >= minNumber) {
            selectMembersBottom.setSaveButtonEnabled(false);
            SelectMembersUtils.invokeListener(lstCurrentSelectMembers);
        } else {
            SnapToast.showToast(activity,
                    activity.getString(R.string.txt_select_people_must_great_than_number, minNumber));
        }
    }

    /**
     * Applies the same top-down finish-and-clear as the listener helper to the static stack.
     */
    public static void finishAllActivity() {
        if (activityStacks != null) {
            for (int i = activityStacks.size() - 1; i >= 0; i--) {
                Activity acy = (Activity) activityStacks.get(i);
                acy.finish();
            }
            activityStacks.clear();
        }
    }

}
