/*
 * Callback interfaces through which the session-key and open-data calls report back: the new
 * session key, an error code with its message, and for lookups the filled items.
 */
package com.tencent.wework.api;

import com.tencent.wework.api.model.OpenData;

import java.util.List;

/**
 * Results of the session key and open-data calls.
 */
public class Callbacks {

    public interface SessionKeyUpdateCallback {
        void onResult(String sessionKey);
    }

    public interface InitOpenDataCallBack {
        void onResult(int errCode, String errMsg);
    }

    public interface GetOpenDataCallBack {
        void onResult(int errCode, String errMsg, List<OpenData> data);
    }
}
