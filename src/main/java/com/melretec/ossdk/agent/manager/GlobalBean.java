/*
 * Serializable holder for the server-delivered SDK settings, read through ConfigManager, which
 * swaps in a whole new instance on init. On/off switches are strings where "1" means on, and text
 * fields start as empty strings rather than null.
 */
package com.melretec.ossdk.agent.manager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GlobalBean implements Serializable {

    public Agreement agreement;
    public String apiDomain = "";
    public String tjDomain = "";
    /**
     * HTTPDNS defaults to "1", so it counts as enabled unless the delivered config says otherwise.
     */
    public String httpDns = "1";
    public String autologin = "";
    public String floating = "";
    public String bindtips = "";
    public String mobile = "";
    public String password = "";
    public List<AreaCode> phonecode = new ArrayList<>();
    private String areaCodeJson = "";

    public static class Agreement implements Serializable {
        public String agreed = "";
        public String content = "";
    }

    /**
     * Only an exact empty string counts as empty; a null apiDomain returns false here.
     */
    public boolean apiDomainIsEmpty() {
        return "".equals(apiDomain);
    }

    public String getAreaCodeJson() {
        return areaCodeJson;
    }

    public void setAreaCodeJson(String areaCodeJson) {
        this.areaCodeJson = areaCodeJson;
    }
}
