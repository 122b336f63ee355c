package com.draratro.snei.np.android.account.oauth.hide;

import android.os.Bundle;

/**
 * エラー情報を保持する例外です。 <br>
 * エラー情報が、 {@link #getBundle()} より Bundle として受け取れます。
 * 
 */
public class ApiException extends Exception {
    private static final long serialVersionUID = -2474894512269429528L;
    private final Bundle mBundle = new Bundle();

    public ApiException(final Bundle bundle) {
        // The entries are copied into a bundle owned by this exception, so later puts or removes
        // on the caller's bundle do not show here.
        mBundle.putAll(bundle);
    }

    /**
     * エラー情報を取得します。
     * 
     * @return エラー情報
     */
    public Bundle getBundle() {
        // This returns the internal bundle itself, so a caller's changes alter this exception's
        // error info.
        return mBundle;
    }
}
