package com.dalvifen.dictbox.model;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * The app's Dropbox client, made from the login's access token.
 */
public class DropboxClient {
    static DbxClientV2 client;

    public static void setAccessToken(String accessToken) {
        client = new DbxClientV2(DbxRequestConfig.newBuilder("dictbox").build(), accessToken);
    }
}
