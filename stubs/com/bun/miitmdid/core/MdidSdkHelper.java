package com.bun.miitmdid.core;

import android.content.Context;
import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * Stand-in for the MSA OAID SDK, which no registry here serves. Device-id services are not rebuilt:
 * this device reports that it does not support an OAID, so the listener hears "unsupported" at once.
 */
public final class MdidSdkHelper {
    private MdidSdkHelper() {}

    public static int InitSdk(Context context, boolean logging, IIdentifierListener listener) {
        if (listener != null) listener.OnSupport(false, null);
        // Always 0 here; the MSA SDK returns a code for its outcome.
        return 0;
    }
}
