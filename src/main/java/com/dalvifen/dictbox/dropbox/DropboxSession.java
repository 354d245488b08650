package com.dalvifen.dictbox.dropbox;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictboxku.R;

/**
 * The Dropbox login of the app: the app's key and secret, and whether a token has been stored.
 */
public class DropboxSession {
    static DropboxSession instance;

    public static DropboxSession getInstance() {
        if (instance == null) {
            instance = new DropboxSession();
        }
        return instance;
    }

    /** A token is stored under "DROPBOX_TOKEN_V2" once the Dropbox login has come back. */
    public boolean isLoggedIn() {
        return DictBoxApp.getRootJson().optString("DROPBOX_TOKEN_V2").length() > 0;
    }

    public String getAppKey() {
        return DictBoxApp.getInstance().getString(R.string.dropbox_app_key);
    }

    public String getAppSecret() {
        return DictBoxApp.getInstance().getString(R.string.dropbox_app_secret);
    }
}
