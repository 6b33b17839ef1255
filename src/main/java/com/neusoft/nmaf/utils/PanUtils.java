/*
 * Shared state and helpers for the online-disk file screens. It holds intent extra keys and mode
 * constants, a static list of open activities, a single static selection listener, and broadcasts
 * of UI events after folder and file operations. Screens add themselves to the activity list. Once
 * files are chosen, invokeListener hands them, together with that list, to the current listener,
 * and finishAllActivity can then close every screen in the list. Because the list and the listener
 * are static, all screens share them until they are cleared or replaced.
 */
package com.neusoft.nmaf.utils;

import android.app.Activity;
import android.content.Intent;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.activities.onlinedisk.PanSelectFilesListener;
import com.neusoft.snap.vo.FileVO;

import java.util.ArrayList;
import java.util.List;

/**
 * 两个文件夹之间选择文件需要用到的工具类
 */
public class PanUtils {
    // 记录普通模式和编辑模式
    public static String FILE_MODE;

    // 文件操作模式：rename_dir-文件夹重命名；rename_file-文件重命名
    public static String RENAME_MODE;

    // 给Activity传递的当前路径ID
    public static String CURRENT_PATH_ID = "currentPathId";

    // 给Activity传递的当前路径名称
    public static String CURRENT_PATH_NAME = "currentPathName";

    // 给Activity传递的要移动的文件夹ID的集合
    public static String MOVE_UID_LIST = "moveUIdList";

    // 给Activity传递的要移动的文件集合
    public static String MOVE_FILE_LIST = "moveFileList";

    // 给Activity传递的需要多选的文件列表
    public static String MULTI_FILE_LIST = "multiFileList";

    // 给Activity传递的文件路径
    public static String FILE_PATH = "filePath";

    // 给Activity传递的文件名
    public static String FILE_NAME = "fileName";

    // 给Activity传递的父级文件夹名称
    public static String PARRENT_FILE_NAME = "parentFileName";

    // 给Activity传递是否为根目录
    public static String IS_ROOT = "isRoot";

    // 给Activity传递选中的文件路径
    public static String SELECTED_FILE_PATH_IDS = "selectedFilePathList";

    // 父级文件目录id
    public static final String PARENT_PATH_ID = "parentId";

    // 给Activity传递的文件对象
    public static final String FILE_VO = "fileVO";

    // 创建文件夹和重命名文件
    public static final String MODE_CREATE = "create";
    public static final String MODE_RENAME = "rename";

    // 记录修改名称的是否是文件
    public static final String RENAME_FILE = "rename_file";

    // 记录修改名称的是否是目录
    public static final String RENAME_DIR = "rename_dir";

    // 记录当前文件名称
    public static final String CURRENT_FILE_NAME = "currentFileName";

    // 记录时间排序
    public static String SORT_TIME_ASC = "asc";
    public static String SORT_TIME_DESC = "desc";
    // 网盘类型：个人网盘和群组网盘
    public static String  PAN_TYPE = "panType";
    public static String PERSONAL_PAN = "personalPan";
    public static String GROUP_PAN = "groupPan";
    public static String GROUP_ID = "groupId";
    public static String PERSONAL_ID = "personalId";
    public static String TARGETUSER_ID = "targetUserId";
    /**
     * Read by putArea, where the value "group" selects the group-pan parameters.
     */
    public static String MESSAGE_TYPE = "msgType";
    //存放online disk多选的页签类型
    public static String MULTI_MODE = "multiMode";
    public static String PAN_SEND_MODE = "panSendMode";
    //最大上传文件
    public static long UPLOAD_FILE_MAX_SIZE = 50 * 1024 * 1024;
    //用于上传文件后返回状态
    public static int UPLOAD_SUCCESS = 0;
    public static int UPLOAD_FAILED = 1;
    public static int UPLOAD_PROGRESS = 2;
    public static int UPLOAD_FINISH = 3;

    /**
     * Only one listener exists at a time; setting a new one replaces the old, and invokeListener
     * does nothing while it is null.
     */
    private static PanSelectFilesListener currentSelectListener;

    /**
     * Static, so it outlives each activity; entries stay referenced until they are removed or the
     * list is cleared.
     */
    private final static  List<NmafFragmentActivity> activityStacks= new ArrayList<NmafFragmentActivity>();

    public static List<NmafFragmentActivity> getActivityStacks(){
        return activityStacks;
    }

    public static void addToActivityStacks(NmafFragmentActivity acy){
        // The contains check keeps each activity in the list at most once, even if it registers
        // again.
        if(!activityStacks.contains(acy)) {
            activityStacks.add(acy);
        }
    }

    public static void removeFromActivityStacks(NmafFragmentActivity acy) {
        activityStacks.remove(acy);
    }

    public static void clearActivityStacks() {
        activityStacks.clear();
    }

    /**
     * 新建文件夹成功时，向UI层发消息
     */
    public static void sendCreateFolderSuccessMsg() {
        // The event carries only its type and no data; the three sender methods below build theirs
        // the same way.
        UIEvent event = new UIEvent();
        event.setType(UIEventType.CreateFolderSuccess);
        UIEventManager.getInstance().broadcast(event);
    }

    /**
     * 多选删除文件成功时，向UI层发消息
     */
    public static void sendMultiDeleteFileSuccessMsg() {
        UIEvent event = new UIEvent();
        event.setType(UIEventType.MultiDeleteFileSuccess);
        UIEventManager.getInstance().broadcast(event);
    }

    /**
     * 多选移动文件成功时，向UI层发消息
     */
    public static void sendPanMoveSuccessMsg() {
        UIEvent event = new UIEvent();
        event.setType(UIEventType.PanMoveSuccess);
        UIEventManager.getInstance().broadcast(event);
    }

    /**
     * 重命名文件成功时，向UI层发消息
     */
    public static void sendRenameFileSuccessMsg() {
        UIEvent event = new UIEvent();
        event.setType(UIEventType.RenameFileSuccess);
        UIEventManager.getInstance().broadcast(event);
    }

    /**
     * 关闭多个Activity
     * @param activitys
     */
    public static void finishAllActivity(List<NmafFragmentActivity> activitys) {
        if(activitys != null) {
            // Walks from the last entry to the first, so the most recently added screen finishes
            // first.
            for(int i = activitys.size() - 1; i >= 0; i--) {
                Activity acy = activitys.get(i);
                acy.finish();
            }
            // The passed list itself is emptied; when it is getActivityStacks(), the shared stack
            // is cleared too.
            activitys.clear();
        }

    }

    public static PanSelectFilesListener getCurrentSelectListener() {
        return currentSelectListener;
    }

    public static void setCurrentSelectListener(PanSelectFilesListener listener) {
        currentSelectListener = listener;
    }

    /**
     * 执行监听的回调方法
     * @param datas
     */
    public static void invokeListener(List<FileVO> datas) {
        if(currentSelectListener != null) {
            // Hands over the shared activity list itself, not a copy.
            currentSelectListener.onSaveDatas(datas, getActivityStacks());
        }
    }

    /**
     * 执行监听的回调方法
     * @param data
     */
    public static void invokeListener(FileVO data) {
        // Wraps the single file in a one-element list so both overloads reach the listener the
        // same way.
        List<FileVO> datas = new ArrayList<FileVO>(1);
        datas.add(data);
        invokeListener(datas);
    }


    public static boolean isCanPreview(String fileType){
        boolean flag = false;
        // Exact, case-sensitive match against seven extensions: "pdf" gives true, but "PDF" or
        // ".pdf" gives false, and a null fileType throws.
        if(fileType.equals("pdf")){ flag = true;
        }else if(fileType.equals("doc")){ flag = true;
        }else if(fileType.equals("docx")){ flag = true;
        }else if(fileType.equals("xlsx")){ flag = true;
        }else if(fileType.equals("ppt")){ flag = true;
        }else if(fileType.equals("pptx")){ flag = true;
        }else if(fileType.equals("xls")){ flag = true;
        }


        return flag;
    }

    /** A group pan's calls name the group, or the two users of a one-to-one chat, from the screen's extras. */
    public static void putArea(Intent intent, RequestParams params) {
        // Calling equals on the literal tolerates a missing extra; any other value, including
        // null, falls through to user1 and user2.
        if ("group".equals(intent.getStringExtra(MESSAGE_TYPE))) {
            params.put("groupId", intent.getStringExtra(GROUP_ID));
        } else {
            params.put("user1", intent.getStringExtra(PERSONAL_ID));
            params.put("user2", intent.getStringExtra(TARGETUSER_ID));
        }
    }
}
