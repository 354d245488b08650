package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.dropbox.DropboxSession;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.DbxClientV2Base;

/**
 * The app's Dropbox client, made from the login's access token.
 */
public class DropboxClient {
    /** Where the Dropbox API is reached: Dropbox's own hosts, unless a test points these elsewhere. */
    public static DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("dictbox").build();
    public static DbxHost host = DbxHost.DEFAULT;

    static DbxClientV2 client;

    public static void setAccessToken(String accessToken) {
        client = new DbxClientV2(requestConfig, accessToken, host);
    }

    /**
     * The client of the current login. After a restart it is made again from the token stored under
     * "DROPBOX_TOKEN_V2"; null when there is no login.
     */
    public static DbxClientV2Base getClient() {
        if (client == null && DropboxSession.getInstance().isLoggedIn()) {
            setAccessToken(DictBoxApp.getRootJson().optString("DROPBOX_TOKEN_V2"));
        }
        return client;
    }
}
