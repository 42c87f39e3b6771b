// Stand-in for the Youzan shop SDK (com.youzan.sdk.http.engine): outcome of registering a user.
package com.youzan.sdk.http.engine;

public interface OnRegister {

    void onFailed(QueryError error);

    void onSuccess();
}
