package com.neusoft.nmaf.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.neusoft.nmaf.common.ConfigInfo;
import com.neusoft.nmaf.network.http.AsyncHttpClient;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;

import org.json.JSONObject;

/**
 * Asks the main server for the latest app version (GET main "mobile/app/version",
 * reply {code:"0", result:{versionNo, desc, downloadUrl}}) and, when it is newer than the
 * installed one, offers it. Accepting opens the download address in the browser; nothing is
 * downloaded or installed by the app itself.
 */
public class UpdateManager {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    private final Activity activity;

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }

    public interface UpdateListener {
        void onStart();

        void needUpdate(String desc, String versonNo, String downloadUri);

        void onFinish();

        void onError();

        void noNeedUpdate();
    }

    /** Checks quietly; a newer version is offered in a dialog that can be put off. */
    public void checkUpdateInfo() {
        checkUpdateInfo(false, null);
    }

    /**
     * Checks for a newer version and tells the listener. Without a listener nothing is shown but
     * a newer version, offered in a dialog (see showNoticeDialog for isForce).
     */
    public void checkUpdateInfo(final boolean isForce, final UpdateListener listener) {
        RequestParams params = new RequestParams();
        params.put("platform", "android");
        client.get(ConfigInfo.getUrlAssemble().getMainUrls() + "mobile/app/version", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        if (listener != null) {
                            listener.onStart();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        if (!"0".equals(response.optString("code"))) {
                            onError();
                            return;
                        }
                        JSONObject result = response.optJSONObject("result");
                        String versionNo = result == null ? "" : result.optString("versionNo");
                        String downloadUrl = result == null ? "" : result.optString("downloadUrl");
                        if (NMafStringUtils.isEmpty(downloadUrl) || compareVersions(versionNo, currentVersion()) <= 0) {
                            if (listener != null) {
                                listener.noNeedUpdate();
                            }
                            return;
                        }
                        String desc = result.optString("desc");
                        if (listener != null) {
                            listener.needUpdate(desc, versionNo, downloadUrl);
                        } else {
                            showNoticeDialog(desc, downloadUrl, isForce);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        onError();
                    }

                    private void onError() {
                        if (listener != null) {
                            listener.onError();
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (listener != null) {
                            listener.onFinish();
                        }
                    }
                });
    }

    /**
     * Offers the new version: "update" opens downloadUri in the browser. A forced update cannot
     * be put off or dismissed.
     */
    public void showNoticeDialog(String desc, final String downloadUri, boolean isForce) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.soft_update_title)
                .setMessage(desc)
                .setCancelable(!isForce)
                .setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUri)));
                    }
                });
        if (!isForce) {
            builder.setNegativeButton(R.string.soft_update_later, null);
        }
        builder.show();
    }

    private String currentVersion() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Compares dotted version numbers part by part ("2.2.0.10" > "2.2.0.9"). */
    static int compareVersions(String a, String b) {
        String[] pa = a == null ? new String[0] : a.split("\\.");
        String[] pb = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? NMafStringUtils.toLong(pa[i]) : 0;
            long y = i < pb.length ? NMafStringUtils.toLong(pb[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }
}
