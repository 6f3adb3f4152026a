package com.tencent.wework.api;

import com.tencent.wework.api.model.BaseMessage;

/**
 * Receives the companion app's reply to a message.
 */
public interface IWWAPIEventHandler {
    /**
     * Gets only replies whose transaction matches a message sent with this handler.
     */
    void handleResp(BaseMessage resp);
}
