/*
 * Fetches the translation zip for one version through BasePoller. A 200 response with a body and
 * no error is written to the file named by getValuesZipFile, replacing any earlier copy, and
 * switchToVersion is then called so the new strings take effect.
 */
package com.obbelia.android;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

public class TranslationDownloader extends BasePoller {

    private int version;

    public TranslationDownloader(Context ctx, int version) {
        super(ctx);
        this.version = version;
    }

    public void downloadTranslations() {
        String url = "https://api.billing.example/in-app/android/translations/" + version + ".zip";
        poll(new HttpRequest(url));
    }

    @Override
    protected void onResponse(HttpResult resp) throws IOException {
        if (resp.statusCode == 200 && resp.stream != null && resp.error == null) {
            // The stream is closed even when copying fails, and the exception passes on to the
            // poller, so switchToVersion is skipped.
            FileOutputStream out = new FileOutputStream(AppResources.getValuesZipFile(context, version), false);
            try {
                copyStream(resp.stream, out);
            } finally {
                out.close();
            }
            DebugLog.logDebug("File saved");
            AppResources.switchToVersion(context, version);
        }
    }
}
