/*
 * Base for file list screens: it holds the disk quota and used space, the action labels, the
 * current folder id and name, and the sort type. It also provides two comparators that order
 * FileVO items by upload time, ascending or descending, with entries that have no time placed
 * first.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.widget.TextView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.vo.FileVO;

import java.util.Comparator;

/**
 * 功能：文件列表页面基类
 */
public class BaseFileListActivtiy extends NmafFragmentActivity {
    /** 云盘容量限制 **/
    public long sizeLimit = -1L;
    /** 已使用容量 **/
    public long totalUsed;
    /**
     * Label for the create action, set by subclasses.
     */
    public TextView createTvView;
    public TextView multiTvView;
    public TextView sortTvView; // 排序label文本
    public String currentPathId = "0"; // 当前路径id
    public String currentPathName; // 当前路径名称
    public String sortType = PanUtils.SORT_TIME_DESC; // 排序类型

    /**
     * 比较器-升序排序
     * */
    public static final class CompareByAsc implements Comparator<FileVO> {

        /**
         * Sorts by upload time, earliest first. Folders, which have no time, come first.
         */
        @Override
        public int compare(FileVO o1, FileVO o2) {
            // This default of 1 covers the case where only o2 has no time, which places o1 after
            // o2.
            int compareResult = 1;
            if (o2.getUploadTime() != null && o1.getUploadTime() != null) {
                compareResult = o1.getUploadTime().compareTo(o2.getUploadTime());
            } else if (o1.getUploadTime() == null && o2.getUploadTime() == null) {
                // Two entries without a time compare equal, so their relative order depends on the
                // sort algorithm.
                compareResult = 0;
            } else if (o1.getUploadTime() == null) {
                compareResult = -1;
            }
            return compareResult;
        }
    }

    /**
     * 比较器-降序排序
     * */
    public static final class CompareByDesc implements Comparator<FileVO> {

        /**
         * Sorts by upload time, latest first, using the reversed compareTo result. Folders, which
         * have no time, come first.
         */
        @Override
        public int compare(FileVO o1, FileVO o2) {
            // The default of 1 again places o1 after o2 when only o2 has no time.
            int compareResult = 1;
            if (o2.getUploadTime() != null &&  o1.getUploadTime() != null) {
                // For times a earlier than b, compare(a, b) returns b.compareTo(a), which is
                // positive, so b comes before a.
                compareResult = o2.getUploadTime().compareTo(o1.getUploadTime());
            } else if (o1.getUploadTime() == null && o2.getUploadTime() == null) {
                compareResult = 0;
            } else if (o1.getUploadTime() == null) {
                compareResult = -1;
            }
            return compareResult;
        }
    }

}
