// Stand-in for JPush's TagAliasCallback (cn.jpush.android.api): the type of setAliasAndTags' last
// argument; the app always passes null.
package cn.jpush.android.api;

public interface TagAliasCallback {
}
