package com.draratro.snei.np.android.account;

import android.os.Bundle;

//! APIレスポンス受信用インターフェース定義.
/*!
 * APIレスポンス受信用インターフェース定義。
 */
public interface APICallback {
	//! APIレスポンス受信用メソッド。
	/*!
	 * APIレスポンス結果を受信する。
	 * @param requestCode リクエストコード.
	 * @param responseCode レスポンスコード.
	 * @param returnCode レスポンスコード.
	 * @param data APIレスポンス結果.
	 */
	void onResponse(final int requestCode, final int responseCode, final int returnCode, final Bundle data);

}
