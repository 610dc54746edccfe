package com.model;

/** The reply of the update check: where the app is and whether to offer (1) or force (2) it. */
public class Update {
    private UpdateInfo updateInfo;

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public static class UpdateInfo {
        private String url;
        private int forceUpdate;

        public String getUrl() {
            return url;
        }

        public int getForceUpdate() {
            return forceUpdate;
        }
    }
}
