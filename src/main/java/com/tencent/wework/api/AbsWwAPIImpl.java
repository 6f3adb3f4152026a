package com.tencent.wework.api;

import android.content.Context;

import com.tencent.wework.api.model.BaseMessage;

/**
 * Base of the IWWAPI implementations: the {@link IWWAPI.WWKApiAppType} forms hand on to the
 * general ones, since a type that is not known means any companion app.
 */
public abstract class AbsWwAPIImpl implements IWWAPI {

    public AbsWwAPIImpl(Context context) {
    }

    @Override
    public boolean isWWAppInstalled(IWWAPI.WWKApiAppType type) {
        // WWKApiAppType holds only AppTypeUnUnknown, so the argument carries nothing and is
        // dropped.
        return isWWAppInstalled();
    }

    @Override
    public boolean sendMessage(BaseMessage message, IWWAPI.WWKApiAppType appType) {
        return sendMessage(message);
    }
}
