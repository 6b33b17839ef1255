package com.neusoft.snap.utils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadFileUtil {
    /**
     * 从指定的url中下载文件并存储到本地SD卡中.
     *
     * @param urlstr
     *            远程URL.
     * @param path
     *            本地路径名.
     * @param fileName
     *            本地文件名.
     * @return 0-下载文件成功;1-本地文件已经存在;-1-其他原因.
     */
    public static int downFile(String urlstr, String path, String fileName) {
        int result = 0;
        InputStream inputStream = null;
        // The existence check looks for path + fileName both exactly as passed (as the write below
        // uses it) and under the external storage root, for paths given relative to that root.
        if (new File(path + fileName).exists() || FileUtils.isFileExist(path + fileName)) {
            result = 1;
        } else {
            inputStream = getInputStreamFormUrl(urlstr, inputStream);
            File resultFile = FileUtils.writeToSDfromInput(path, fileName,
                    inputStream);
            if (resultFile == null) {
                result = -1;
            }
        }

        return result;
    }

    /**
     * The inputStream argument is returned unchanged if the URL is malformed or connecting fails.
     * downFile passes null, so a failed connection reaches the writer as null.
     */
    public static InputStream getInputStreamFormUrl(String urlstr,
                                                    InputStream inputStream) {
        try {
            URL url = new URL(urlstr);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            inputStream = urlConn.getInputStream();

        } catch (Exception e) {
            e.printStackTrace();

        }
        return inputStream;
    }
}
