/*
 * Reads a string resource by name through the activity that GameActivity.onCreate stores; an
 * unknown name gives id 0, which getString rejects with an exception.
 */
package main.org.cocos2dx.lua;

import android.app.Activity;

public class GameBase {
    public static Activity currentActivity;

    public static String getConfigString(String key) {
        int id = currentActivity.getResources().getIdentifier(key, "string", currentActivity.getPackageName());
        return currentActivity.getString(id);
    }
}
