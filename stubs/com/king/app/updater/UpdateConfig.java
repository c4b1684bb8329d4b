// Stand-in for the app updater's UpdateConfig: where the new version is downloaded from.
package com.king.app.updater;

public class UpdateConfig {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
