package usage.model;

import android.content.pm.ApplicationInfo;

import java.io.Serializable;

/**
 * One row of the usage list. On API 23 and above, download holds the combined total and upload
 * stays 0.
 */
public final class AppUsage implements Serializable {

    /**
     * Application Information Store Icons, Package Name Etc. ApplicationInfo is not Serializable,
     * so it is left out when a row is serialized and reads back as null.
     */
    private transient ApplicationInfo appInfo;
    /**
     * Application downloaded flow
     */
    private long download;
    /**
     * Application upload flow
     */
    private long upload;

    public AppUsage() {

    }

    public ApplicationInfo getAppInfo() {
        return appInfo;
    }

    public long getDownload() {
        return download;
    }

    public long getUpload() {
        return upload;
    }

    public void setAppInfo(ApplicationInfo applicationInfo) {
        appInfo = applicationInfo;
    }

    public void setDownload(long download) {
        this.download = download;
    }

    public void setUpload(long upload) {
        this.upload = upload;
    }

}
