/*
 * Integer result codes for the share popup: 0 success, 1 failure, 2 closed; the class holds only
 * constants and a singleton.
 */
package com.lorvetor.jsbridge.sharepopup;

import androidx.annotation.Keep;

@Keep
public final class SharePopupCode {

    public static final int SUCCESS = 0;
    public static final int FAIL = 1;
    public static final int CLOSE = 2;

    public static final SharePopupCode INSTANCE = new SharePopupCode();
    private SharePopupCode() {
    }
}
