/*
 * Previews a disk file page by page: a ViewPager holds one PDFView per page, and each page is
 * fetched from the server as a PDF and cached under external storage as <name>_<page>.pdf.
 * FilePreviewAdapter records each page view in pdfViewList and loads page 0 as soon as it is
 * built. Other pages load when onDisplay is called for their position. preViewFIle loads a page
 * from the cache if it is there, and otherwise downloads it from the personal or group pan URL,
 * chosen by panType. onDestroy deletes the cache. getFilePage takes a different route: it asks for
 * the page count and opens ImagePagerActivity with one URL per page. Subclasses must set
 * currentFileName, currentFileUid, currentFileId, panType and dlgLoading before any preview
 * starts.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.joanzapata.pdfview.PDFView;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.BinaryHttpResponseHandler;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.MyFileUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 功能：文件详细页面基类
 */
public class BaseFileDetailActivity extends NmafFragmentActivity {
    protected ViewPager viewPager;

    protected FilePreviewAdapter adapter;

    /**
     * Indexed by page position. instantiateItem stores each page's view here, and onDisplay reads
     * it back to load that page.
     */
    protected List<PDFView> pdfViewList = new ArrayList<PDFView>();

    /**
     * Path appended to the personal or group pan base URL for both page downloads and the
     * page-count request.
     */
    protected String downLoadUrl = "download";

    /**
     * Sent as "id" only in the getFilePage page-count request.
     */
    protected String currentFileId;

    /**
     * Sent as "id" in each page download, both direct and in the URLs passed to
     * ImagePagerActivity.
     */
    protected String currentFileUid;

    /**
     * Base of each cached page file name, so two files with the same name share cache entries.
     */
    protected String currentFileName;

    protected String currentFileDate;

    protected String currentFileCreator;

    protected String currentFileSize;

    protected String currentFileType;

    protected boolean[] mFirst;

    /**
     * Only PanUtils.PERSONAL_PAN selects the personal URL; any other value, including the default
     * "", selects the group URL.
     */
    protected String panType = "";

    /**
     * Set from "pages" in the getFilePage response, defaulting to 0, which yields an empty URL
     * list.
     */
    protected int filePageCount = 0;

    /**
     * For example, baseName "report" and page 3 give "report_3.pdf".
     */
    protected String getFileNameByPage(String baseName, int page) {
        StringBuffer sb = new StringBuffer();
        sb.append(baseName);
        sb.append("_");
        sb.append(page);
        sb.append(".pdf");
        return sb.toString();
    }

    /**
     * Cache directory for page PDFs. onDestroy deletes it, so cached pages last only as long as
     * this activity.
     */
    protected File getFilePreViewPath() {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/snap_im/file/preview/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Parent of the preview directory; onDestroy does not delete it.
     */
    protected File getFileDownLoadPath() {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/snap_im/file/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Starts null, so it must be assigned before preViewFIle has to download, since onStart calls
     * show on it.
     */
    protected Dialog dlgLoading = null;

    // 页签显示接口
    public interface IPagerDisplay {
        /**
         * Takes the pager position of the page that has just been shown.
         */
        public void onDisplay(int position);
    }

    /** 页签适配器 **/
    class FilePreviewAdapter extends PagerAdapter implements IPagerDisplay {
        /**
         * Only its size is read; it sets how many pages the pager has.
         */
        private ArrayList<String> downloadUrlList = new ArrayList<String>();

        private LayoutInflater inflater;

        /**
         * Position 0 is skipped because instantiateItem already loads it. If no view has been
         * stored for a position yet, the IndexOutOfBoundsException from get is caught and only
         * printed.
         */
        @Override
        public void onDisplay(int position) {
            if (position != 0) {
                try {
                    preViewFIle(downLoadUrl, position, pdfViewList.get(position));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public FilePreviewAdapter(ArrayList<String> downloadUrlList, Context context) {
            this.downloadUrlList = downloadUrlList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return downloadUrlList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.item_file_preview, view, false);

            PDFView pdfview = (PDFView) imageLayout.findViewById(R.id.pdfview);
            ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.progress);
            // set replaces the view when a page is built again. add(position, ...) requires
            // position to equal the current size, so pages must first be built in order from 0.
            if (position < pdfViewList.size()) {
                pdfViewList.set(position, pdfview);
            } else {
                pdfViewList.add(position, pdfview);
            }
            // Only the first page loads eagerly; later pages wait for onDisplay.
            if (position == 0) {
                try {
                    preViewFIle(downLoadUrl, position, pdfview);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The removed view stays in pdfViewList until instantiateItem replaces it.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    protected void onDestroy() {
        // The preview cache is removed before the superclass teardown.
        MyFileUtils.dirDelete(getFilePreViewPath());
        super.onDestroy();
    }

    /**
     * A non-empty cached file is loaded with no network call. Otherwise an empty placeholder file
     * is created, the page is downloaded into it, and it is then loaded into the given view.
     */
    public void preViewFIle(final String downLoadUrl, final int page, final PDFView pdfview) throws Exception {
        String fileNameByPage = getFileNameByPage(currentFileName, page);
        final File file = new File(getFilePreViewPath(), fileNameByPage);
        if (file.exists() && file.length() > 0) {
            try {
                pdfview.fromFile(file).defaultPage(0).swipeVertical(true).enableSwipe(false).load();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // If the placeholder cannot be created, the preview stops with no message to the
                // user.
                file.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
                return;
            }
            // The pattern ".*" lets the binary handler accept a response of any content type.
            String[] allowedTypes = new String[] {".*"};
            RequestParams requestParams = new RequestParams();
            // Parameters id, thumbnail=1 and page ask the server for that single page.
            requestParams.put("id", currentFileUid);
            requestParams.put("thumbnail", 1);
            requestParams.put("page", page);
            String httpurl = "";
            if (panType.equals(PanUtils.PERSONAL_PAN)) {
                httpurl = UrlConstant.getPanUrl() + downLoadUrl;
            } else {
                httpurl = UrlConstant.getPanGroupUrl() + downLoadUrl;
            }
            SnapHttpClient.getDirect(httpurl, requestParams, new BinaryHttpResponseHandler(allowedTypes) {

                @Override
                public void onStart() {
                    super.onStart();
                    dlgLoading.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    String fileName = "";
                    String outString = "";
                    for (Header header : headers) {
                        if (header.getName().equals("Content-Disposition")) {
                            fileName = header.getElements()[0].getParameter(0).getValue();
                        }
                    }
                    try {
                        outString = URLDecoder.decode(fileName, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    OutputStream out = null;
                    try {
                        // The whole response body replaces the empty placeholder, so a later call
                        // with the same name and page reads it from the cache.
                        out = new FileOutputStream(file);
                        out.write(binaryData);
                        out.flush();
                        out.close();
                        // The loading dialog is dismissed here, when writing fails, and on
                        // failure.
                        dlgLoading.dismiss();
                        try {
                            pdfview.fromFile(file).defaultPage(0).swipeVertical(true).enableSwipe(false).load();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {

                        e.printStackTrace();
                        dlgLoading.dismiss();
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    // The placeholder is left at zero length, so the length check in preViewFIle
                    // fails and a later call downloads the page again.
                    dlgLoading.dismiss();
                    Toast.makeText(getActivity(), "预览失败", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onRetry(int retryNo) {
                    super.onRetry(retryNo);
                }

            });
        }
    }

    /**
     * The request uses the downLoadUrl argument, but the page URLs built on success use the
     * downLoadUrl field.
     */
    public void getFilePage(String downLoadUrl) {

        RequestParams requestParams = new RequestParams();
        requestParams.put("id", currentFileId);
        String httpurl = "";
        if (panType.equals(PanUtils.PERSONAL_PAN)) {
            httpurl = UrlConstant.getPanUrl() + downLoadUrl;
        } else {
            httpurl = UrlConstant.getPanGroupUrl() + downLoadUrl;
        }

        SnapHttpClient.getDirect(httpurl, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                String code = MyJsonUtils.getString(response, "code");
                String msg = MyJsonUtils.getString(response, "msg");
                // Only code "0" counts as success; any other code shows the server's msg.
                if (NMafStringUtils.equals(code, "0")) {
                    filePageCount = MyJsonUtils.getInt(response, "pages", 0);
                    String httpurl = "";
                    if (panType.equals(PanUtils.PERSONAL_PAN)) {
                        httpurl = UrlConstant.getPanUrl() + BaseFileDetailActivity.this.downLoadUrl;
                    } else {
                        httpurl = UrlConstant.getPanGroupUrl() + BaseFileDetailActivity.this.downLoadUrl;
                    }
                    List<String> imageUrls = new ArrayList<String>();
                    // For example, 3 pages give URLs ending "&page=0", "&page=1" and "&page=2".
                    // The viewer opens at position 0.
                    for (int i = 0; i < filePageCount; i++) {
                        String imgUrl = httpurl + "?id=" + currentFileUid + "&thumbnail=1" + "&page=" + i;
                        imageUrls.add(imgUrl);
                    }
                    int pagerPosition = 0;
                    String[] urls = imageUrls.toArray(new String[imageUrls.size()]);
                    Intent intent = new Intent(BaseFileDetailActivity.this, ImagePagerActivity.class);
                    intent.putExtra("image_urls", urls);
                    intent.putExtra("position", pagerPosition);
                    startActivity(intent);

                } else {
                    SnapToast.showToast(getActivity(), msg);
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Network or parse failures show a fixed preview-failed message.
                SnapToast.showToast(getActivity(), "预览失败");
            }
        });
    }
}
