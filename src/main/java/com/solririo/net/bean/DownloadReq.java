/*
 * JSON request body; Gson writes the public source and version fields.
 */
package com.solririo.net.bean;

public class DownloadReq {

    public DownloadReq(String version, String source) {
        this.version = version;
        this.source = source;
    }

    public String source;
    public String version;

}
