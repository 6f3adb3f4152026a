/*
 * Reply from the companion app, carrying the transaction of the request it answers and an optional
 * new session key on top of BaseMessage's fields.
 */
package com.tencent.wework.api.model;

import android.os.Bundle;

/**
 * The companion app's reply to the request of the same transaction.
 */
public class WWBaseRespMessage extends BaseMessage {

    public String transaction;
    public String newSessionKey;

    @Override
    public void toBundle(Bundle b) {
        super.toBundle(b);
        // This is the same key WWBaseMessage packs its transaction under, so request and reply
        // share one name for it.
        b.putString("_wwapi_transaction", transaction);
        b.putString("_wwapi_new_session_key", newSessionKey);
    }

    @Override
    public void fromBundle(Bundle b) {
        super.fromBundle(b);
        transaction = b.getString("_wwapi_transaction");
        newSessionKey = b.getString("_wwapi_new_session_key");
    }
}
