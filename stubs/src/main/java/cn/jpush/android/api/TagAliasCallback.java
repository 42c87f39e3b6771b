// Stand-in for the JPush SDK (cn.jpush.android.api): result of setting the alias.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

    /**
     * @param responseCode 0 on success, otherwise a JPush error code (e.g. 6003: invalid alias)
     */
    void gotResult(int responseCode, String alias, Set<String> tags);
}
