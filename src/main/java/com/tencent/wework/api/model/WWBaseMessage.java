package com.tencent.wework.api.model;

import android.os.Bundle;

import java.util.UUID;

/**
 * A request to the companion app; each packing gives it a new transaction, under which the
 * reply finds its handler.
 */
public abstract class WWBaseMessage extends BaseMessage {

    public String appPkg;
    public String transaction;

    @Override
    public void toBundle(Bundle b) {
        super.toBundle(b);
        // Set anew on every toBundle, so the field holds the last packing's id; read it after
        // sending, as the tests do.
        transaction = UUID.randomUUID().toString();
        b.putString("_wwapi_appPkg", appPkg);
        b.putString("_wwapi_transaction", transaction);
    }

    @Override
    public void fromBundle(Bundle b) {
        super.fromBundle(b);
        appPkg = b.getString("_wwapi_appPkg");
        transaction = b.getString("_wwapi_transaction");
    }
}
