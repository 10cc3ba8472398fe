// Stand-in for Unity's player, which is the engine and is not rebuilt here: only the two members
// that PhotoPicker uses. Whoever plays Unity's part sets currentActivity; UnitySendMessage prints
// each call and keeps the latest in lastCall.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
    /** The latest UnitySendMessage call: game object, method, message. */
    public static String[] lastCall;

    /**
     * Records and prints only; Unity's invokes the method on the object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        lastCall = new String[] {gameObject, method, message};
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", \"" + message + "\")");
    }
}
