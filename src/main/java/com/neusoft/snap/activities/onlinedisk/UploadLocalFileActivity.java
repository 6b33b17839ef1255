/*
 * Lets the user browse device storage one folder per screen and pick a single file to upload. Each
 * folder is shown by a new instance of this activity, started with the folder's path, its name,
 * the parent's name, a root flag and the selected-path list, and every instance registers itself
 * on the shared PanUtils activity stack. A listing hides names starting with a dot, puts folders
 * before files and orders them by the first pinyin letter, with the parent folder added first when
 * not at the root. Picking a file closes the whole stack and broadcasts an UploadFile UI event
 * carrying the file's path.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.LocalFileAdapter;
import com.neusoft.snap.utils.ChineseToPinyin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UploadLocalFileActivity extends NmafFragmentActivity {
    private ListView listView;
    private LinearLayout progressLayout;
    private TextView tvProgress;
    private TextView tvTitle;
    private ImageView imBack;
    private LocalFileAdapter adapter;

    File path = Environment.getExternalStorageDirectory();
    /**
     * Defaults to true and is then overwritten from the intent; when false, the list gets a
     * parent-folder entry at position 0.
     */
    boolean isRoot = true;

    String filePath, fileName, parrentFileName;

    private RequestParams params;
    private String uploadFileUrl = "simpleupload";
    private String pathId;

    /**
     * Taken from the intent and handed unchanged to each deeper folder screen.
     */
    private ArrayList<String> currentSelectedFilePathList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_local_file);

        // Registering here is what lets a file pick close every open folder screen at once.
        PanUtils.addToActivityStacks(this);

        filePath = getIntent().getStringExtra(PanUtils.FILE_PATH);
        fileName = getIntent().getStringExtra(PanUtils.FILE_NAME);
        parrentFileName = getIntent().getStringExtra(PanUtils.PARRENT_FILE_NAME);
        isRoot = getIntent().getBooleanExtra(PanUtils.IS_ROOT, true);
        currentSelectedFilePathList = getIntent().getStringArrayListExtra(PanUtils.SELECTED_FILE_PATH_IDS);

        initViews();

        // The FILE_PATH extra must be present, because new File(null) throws NullPointerException.
        File file = new File(filePath);
        getFileList(file);
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.list_local_file);
        progressLayout = (LinearLayout) findViewById(R.id.upload_progress_layout);
        tvProgress = (TextView) findViewById(R.id.tv_progress);
        tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(fileName);
        imBack = (ImageView) findViewById(R.id.left_image);
        imBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Returns true at the first matching ending. For example, "a.txt" against {".doc", ".txt"}
     * matches on the second entry, and an empty array gives false.
     */
    private boolean checkEndsWithInStringArray(String checkItsEnd, String[] fileEndings) {
        boolean bln = false;
        for (String aEnd : fileEndings) {
            if (checkItsEnd.endsWith(aEnd)) {
                bln = true;
                break;
            }
        }
        return bln;
    }

    public void getFileList(File file) {
        final ArrayList<File> fileList = new ArrayList<File>();

        // The parent is added before the sorted entries so it stays at index 0, and tapping it
        // opens it like any other folder.
        if (!isRoot) {
            fileList.add(file.getParentFile());
        }

        // listFiles returns null for an unreadable folder or a non-directory, which leaves only
        // the parent entry, if there is one.
        File[] files = file.listFiles();

        ArrayList<File> fileListTemp = new ArrayList<>();

        if (files != null && files.length > 0) {
            for (File mFile : files) {

                // Skips hidden entries such as ".nomedia".
                if (!mFile.getName().startsWith(".")) {
                    fileListTemp.add(mFile);
                }
            }
        }

        sortFileList(fileListTemp);

        fileList.addAll(fileListTemp);

        adapter = new LocalFileAdapter(this, fileList, true);

        listView.setAdapter(adapter);

        // The listener captures fileList, so a click position maps straight to a file, counting
        // the parent entry at 0.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = fileList.get(position);
                if (file.isFile()) {
                    Intent intent = new Intent();
                    intent.putExtra("filePath", file.getPath());
                    setResult(RESULT_OK, intent);

                    // Finishes every registered folder screen, ancestors included; both the result
                    // intent and the broadcast event carry the chosen path.
                    PanUtils.finishAllActivity(PanUtils.getActivityStacks());
                    UIEvent event = new UIEvent(UIEventType.UploadFile);
                    event.putData("filePath", file.getPath());
                    UIEventManager.getInstance().broadcast(event);

                    finish();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), UploadLocalFileActivity.class);
                    intent.putExtra(PanUtils.FILE_PATH, file.getPath());
                    intent.putExtra(PanUtils.FILE_NAME, file.getName());
                    intent.putExtra(PanUtils.PARRENT_FILE_NAME, fileName);
                    // Deeper screens are never root, so each one shows an entry for going back up.
                    intent.putExtra(PanUtils.IS_ROOT, false);
                    intent.putStringArrayListExtra(PanUtils.SELECTED_FILE_PATH_IDS, currentSelectedFilePathList);

                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 对文件列表进行排序
     */
    public void sortFileList(List<File> fileList) {
        // 排序
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                int rtn = 0;
                if (lhs.isDirectory() && rhs.isFile()) {
                    // 文件夹在前，文件在后
                    rtn = -1;
                } else if (lhs.isFile() && rhs.isDirectory()) {
                    // 文件夹在前，文件在后
                    rtn = 1;
                } else {
                    // Two folders or two files compare only by the upper-cased first pinyin letter
                    // of their names. For example, "apple.txt" vs "Banana.txt" gives "A" vs "B",
                    // which is negative. Names with the same initial return 0 and keep their
                    // listed order, because Collections.sort is stable.
                    String lsort = ChineseToPinyin.getPingYin(lhs.getName()).substring(0, 1).toUpperCase();
                    String rsort = ChineseToPinyin.getPingYin(rhs.getName()).substring(0, 1).toUpperCase();
                    rtn = lsort.compareTo(rsort);
                }
                return rtn;
            }
        });

    }

}
