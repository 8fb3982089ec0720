/*
 * Response body for the check request, filled by Gson from JSON keys matching the field names:
 * version info, update and MD5 flags, the OBB file's path, MD5 and size, and a download list. Keys
 * absent from the reply leave the field null, false or 0.
 */
package com.solririo.net.bean;

import java.util.List;

public class DownloadBean {

    private String version;
    private boolean updatable;
    private boolean md5Valid;
    private String obbPath;
    private String obbMd5;
    private int obbSize;
    /**
     * The element type is left open, so Gson fills this with generic JSON values rather than typed
     * beans.
     */
    private List<?> downloads;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isUpdatable() {
        return updatable;
    }

    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }

    public boolean isMd5Valid() {
        return md5Valid;
    }

    public void setMd5Valid(boolean md5Valid) {
        this.md5Valid = md5Valid;
    }

    public String getObbPath() {
        return obbPath;
    }

    public void setObbPath(String obbPath) {
        this.obbPath = obbPath;
    }

    public String getObbMd5() {
        return obbMd5;
    }

    public void setObbMd5(String obbMd5) {
        this.obbMd5 = obbMd5;
    }

    public int getObbSize() {
        return obbSize;
    }

    public void setObbSize(int obbSize) {
        this.obbSize = obbSize;
    }

    public List<?> getDownloads() {
        return downloads;
    }

    public void setDownloads(List<?> downloads) {
        this.downloads = downloads;
    }

    @Override
    public String toString() {
        // Builds a readable dump that is not strict JSON: version in double quotes, path and MD5
        // in single quotes, e.g. {version:"1.21.0", updatable:false, ...}.
        return "{" +
                "version:\"" + version +
                "\", updatable:" + updatable +
                ", md5Valid:" + md5Valid +
                ", obbPath:'" + obbPath +
                "', obbMd5:'" + obbMd5 +
                "', obbSize:" + obbSize +
                ", downloads:" + downloads +
                '}';
    }
}
