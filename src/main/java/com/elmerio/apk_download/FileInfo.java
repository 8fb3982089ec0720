package com.elmerio.apk_download;

/**
 * One download record: app version code, bytes downloaded so far, and the obb file's length.
 */
public class FileInfo {
    private int version;
    private long progress;
    private long length;

    public FileInfo(int version, long progress, long length) {
        this.version = version;
        this.progress = progress;
        this.length = length;
    }

    public int getVersion() {
        return version;
    }

    public long getProgress() {
        return progress;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
