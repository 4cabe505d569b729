/*
 * Forwards each message to android.util.Log at the matching level while the static debug flag is
 * on. When the flag is off nothing is logged and every method returns 0. Nothing here changes the
 * flag from true.
 */
package com.quamevan;

import android.util.Log;

public class CJLog {
    private static boolean debug = true;

    public static int v(String tag, String msg) {
        if(debug)
            return Log.v(tag, msg);
        else
            return 0;
    }

    public static int d(String tag, String msg){

        if(debug)
            return Log.d(tag, msg);
        else
            return 0;

    }

    public static int i(String tag, String msg){
        if(debug)
            return Log.i(tag, msg);
        else
            return 0;
    }

    public static int w(String tag, String msg){
        if(debug)
            return Log.w(tag, msg);
        else
            return 0;
    }

    public static int e(String tag, String msg){
        if(debug)
            return Log.e(tag, msg);
        else
            return 0;
    }

}
