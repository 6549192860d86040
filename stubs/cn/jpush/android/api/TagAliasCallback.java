/*
 * Stand-in for the push SDK's alias callback (see JPushInterface in this folder).
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int responseCode, String alias, Set<String> tags);
}
