package com.solrivo.android.main.dropbox;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import okhttp3.OkHttpClient;

/**
 * Holds the Dropbox client of the signed-in user. The API and content host is the system property
 * "dropbox.host" (host:port), Dropbox's own hosts by default.
 */
public final class DropboxClientFactory {
    private static DbxClientV2 client;

    private DropboxClientFactory() {
    }

    public static void init(String accessToken) {
        String host = System.getProperty("dropbox.host");
        DbxRequestConfig config = DbxRequestConfig.newBuilder("dictionary-backup")
                .withHttpRequestor(new OkHttp3Requestor(new OkHttpClient())).build();
        client = new DbxClientV2(config, accessToken, host == null ? DbxHost.DEFAULT : new DbxHost(host, host, host, host));
    }

    public static DbxClientV2 getClient() {
        return client;
    }
}
