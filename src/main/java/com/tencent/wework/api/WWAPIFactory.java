package com.tencent.wework.api;

import java.util.Collections;
import java.util.List;

/**
 * The tests show a whitelisted caller served by the local package, its version and name alike.
 */
public class WWAPIFactory {

    /** Caller packages that may reach every companion package. */
    public static final List<String> PACKAGE_NAME_WHITELIST = Collections.singletonList("com.tencent.mm");
}
