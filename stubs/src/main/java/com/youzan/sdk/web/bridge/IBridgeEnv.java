// Stand-in for the Youzan shop SDK (com.youzan.sdk.web.bridge): the page bridge an event comes
// from. The app only receives it.
package com.youzan.sdk.web.bridge;

public interface IBridgeEnv {
}
