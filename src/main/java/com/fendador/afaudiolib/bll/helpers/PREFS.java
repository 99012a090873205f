/*
 * Reads and writes single values in the default shared preferences of the api's app context,
 * looking that context up afresh on every call.
 */
package com.fendador.afaudiolib.bll.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fendador.afaudiolib.bll.app.AFAudioService;

///
/// @file PREFS.java
/// @class PREFS
///
/// <p>Static access to the default shared preferences of the api's application context. With no
/// context, a get returns its default and a put does nothing.</p>
///
/// @ingroup BLL/Helpers
///
public class PREFS
{
    private static SharedPreferences prefs()
    {
        // Because the context is read on each call, puts made before setAppContext are dropped and
        // gets return their defaults until the context is set.
        Context context = AFAudioService.api().getAppContext();
        return (context != null) ? PreferenceManager.getDefaultSharedPreferences(context) : null;
    }

    public static String getString(String key, String defValue)
    {
        SharedPreferences prefs = prefs();
        return (prefs != null) ? prefs.getString(key, defValue) : defValue;
    }

    public static void putString(String key, String value)
    {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a get straight after the put returns the new value.
            prefs.edit().putString(key, value).apply();
        }
    }

    public static long getLong(String key, long defValue)
    {
        SharedPreferences prefs = prefs();
        return (prefs != null) ? prefs.getLong(key, defValue) : defValue;
    }

    public static void putLong(String key, long value)
    {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putLong(key, value).apply();
        }
    }

    public static int getInt(String key, int defValue)
    {
        SharedPreferences prefs = prefs();
        return (prefs != null) ? prefs.getInt(key, defValue) : defValue;
    }

    public static void putInt(String key, int value)
    {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putInt(key, value).apply();
        }
    }
}
