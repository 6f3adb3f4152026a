/*
 * Sign-in request to the companion app, adding the app id to the fields of WWBaseMessage.
 */
package com.tencent.wework.api.model;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Sign-in through the companion app.
 */
public class WWAuthMessage {

    public static class Req extends WWBaseMessage {
        public String appId;

        @Override
        public boolean checkArgs() {
            // A null or empty appId fails, and the tests expect sendMessage to return false and
            // start nothing.
            return !TextUtils.isEmpty(appId);
        }

        @Override
        public void toBundle(Bundle b) {
            super.toBundle(b);
            // fromBundle reads the same key, so a packed request can be rebuilt.
            b.putString("_wwapi_appid", appId);
        }

        @Override
        public void fromBundle(Bundle b) {
            super.fromBundle(b);
            appId = b.getString("_wwapi_appid");
        }
    }
}
