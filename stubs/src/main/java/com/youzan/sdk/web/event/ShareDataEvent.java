// Stand-in for the Youzan shop SDK (com.youzan.sdk.web.event): subscriber for a page's share data.
package com.youzan.sdk.web.event;

import com.youzan.sdk.model.goods.GoodsShareModel;
import com.youzan.sdk.web.bridge.IBridgeEnv;

public abstract class ShareDataEvent {

    /** Called on the main thread with what the page offers to share. */
    public abstract void call(IBridgeEnv bridgeEnv, GoodsShareModel data);
}
