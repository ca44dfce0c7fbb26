/*
 * Stand-in for Google Drive of play-services-drive (not served by any registry): the files are
 * kept in a folder of the app's own storage, see DriveResourceClient.
 */
package com.google.android.gms.drive;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ClientSettings;

/**
 * Entry point of the Drive stand-in.
 */
public final class Drive {

    /**
     * A real Api for GoogleApiClient.Builder.addApi. No client can be built from it: there is no
     * Drive service to connect to.
     */
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Drive.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper,
                                              ClientSettings settings,
                                              Api.ApiOptions.NoOptions options,
                                              GoogleApiClient.ConnectionCallbacks callbacks,
                                              GoogleApiClient.OnConnectionFailedListener listener) {
                    throw new UnsupportedOperationException("No Drive service in this build");
                }
            },
            new Api.ClientKey<Api.Client>());

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    private Drive() {
    }

    public static DriveResourceClient getDriveResourceClient(Context context,
                                                             GoogleSignInAccount account) {
        return new DriveResourceClient(context);
    }
}
