/*
 * Declares the calls to the companion messenger app. They cover registering a reply scheme,
 * finding the installed app with its API version and name, and checking forwarding support. They
 * also cover sending messages with replies handed to an IWWAPIEventHandler, and the session-key
 * and open-data calls. Overloads taking a WWAppType pick which companion package to use.
 * AbsWwAPIImpl forwards the WWKApiAppType forms to the untyped ones.
 */
package com.tencent.wework.api;

import android.content.Intent;

import com.tencent.wework.api.model.BaseMessage;
import com.tencent.wework.api.model.OpenData;

import java.util.List;

/**
 * The SDK's calls to the companion messenger app and its open-data service.
 */
public interface IWWAPI {

    enum WWAppType {
        WwAppTypeDefault, WwAppTypeWxwork, WwAppTypeLocal, WwAppTypeWxworkWithoutSaas
    }

    /**
     * The only constant is AppTypeUnUnknown, and AbsWwAPIImpl ignores the value in both overloads
     * that take it.
     */
    enum WWKApiAppType {
        AppTypeUnUnknown
    }

    /**
     * The tests register "wwtest", and replies then arrive as broadcasts whose uri has that
     * scheme.
     */
    boolean registerApp(String schema);

    void unregisterApp();

    void detach();

    boolean handleIntent(Intent intent, IWWAPIEventHandler handler);

    boolean isWWAppInstalled();

    boolean isWWAppInstalled(WWAppType type);

    boolean isWWAppInstalled(WWKApiAppType type);

    boolean isValidSignature(String pkgName);

    boolean isWWAppSupportAPI();

    int getWWAppSupportAPI();

    String getWWAppName();

    String getWWAppName(WWAppType type);

    boolean isSupportMultiMsgForward();

    boolean isSupportMultiMsgForward(WWAppType type);

    boolean isSupportBufferMsgForward();

    boolean isSupportBufferMsgForward(WWAppType type);

    boolean openWWApp();

    boolean sendMessage(BaseMessage message);

    boolean sendMessage(BaseMessage message, IWWAPIEventHandler handler);

    boolean sendMessage(BaseMessage message, WWAppType type);

    boolean sendMessage(BaseMessage message, WWAppType type, IWWAPIEventHandler handler);

    boolean sendMessage(BaseMessage message, WWKApiAppType appType);

    boolean sendMessage(BaseMessage message, WWKApiAppType appType, IWWAPIEventHandler handler);

    /**
     * The tests expect initOpenData to trade this key for a ticket.
     */
    void setSessionKey(String sk);

    /**
     * The tests expect this callback to receive the new session key carried by a matching reply,
     * after it has been stored.
     */
    void setSessionKeyUpdateCallack(Callbacks.SessionKeyUpdateCallback cb);

    void initOpenData(Callbacks.InitOpenDataCallBack cb);

    void getOpenData(List<OpenData> data, Callbacks.GetOpenDataCallBack cb);
}
