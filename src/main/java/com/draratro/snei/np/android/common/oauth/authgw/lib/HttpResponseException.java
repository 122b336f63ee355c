/*
 * Checked exception that only holds an HTTP status code, read through getStatusCode; its message
 * is never set.
 */
package com.draratro.snei.np.android.common.oauth.authgw.lib;

public class HttpResponseException extends Exception {
    private static final long serialVersionUID = -7926564791311113374L;
    private int statusCode;
    public HttpResponseException(int statuscode){
        this.statusCode = statuscode;
    }

    public int getStatusCode(){
        return this.statusCode;
    }
}
