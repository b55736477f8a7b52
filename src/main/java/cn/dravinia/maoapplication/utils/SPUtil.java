package cn.dravinia.maoapplication.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.dravinia.maoapplication.MaoApp;

import java.util.Set;

/**
 * SharedPreferences读取缓存工具类
 *
 */

public class SPUtil {
    /**
     * 获取String类型的缓存数据
     *
     * @param spname         SharedPreferences对象的名字
     * @param key            数据的key
     * @param defaultContext 无value时的默认值
     * @return key对应的value
     */
    public static String getString(String spname, String key, String defaultContext) {
        // A missing key returns defaultContext.
        SharedPreferences sp = MaoApp.getContext().getSharedPreferences(spname, Context.MODE_PRIVATE);
        return sp.getString(key, defaultContext);
    }

    /**
     * 获取StringSet类型的缓存数据
     *
     * @param spname SharedPreferences对象的名字
     * @param key    数据的key
     * @return key对应的value
     */
    public static Set<String> getStringSet(String spname, String key) {
        SharedPreferences sp = MaoApp.getContext().getSharedPreferences(spname, Context.MODE_PRIVATE);
        // A missing key returns null, so callers must check for it.
        return sp.getStringSet(key, null);
    }

    /**
     * 获取int类型的缓存数据
     *
     * @param spname SharedPreferences对象的名字
     * @param key    数据的key
     * @return key对应的value
     */
    public static int getInt(String spname, String key) {
        SharedPreferences sp = MaoApp.getContext().getSharedPreferences(spname, Context.MODE_PRIVATE);
        // A missing key returns 0 and cannot be told apart from a stored 0. The same holds for
        // getLong and getFloat, and for getBoolean with false.
        return sp.getInt(key, 0);
    }

    /**
     * 获取Long类型的缓存数据
     *
     * @param spname SharedPreferences对象的名字
     * @param key    数据的key
     * @return key对应的value
     */
    public static long getLong(String spname, String key) {
        SharedPreferences sp = MaoApp.getContext().getSharedPreferences(spname, Context.MODE_PRIVATE);
        return sp.getLong(key, 0);
    }

    /**
     * 获取Float类型的缓存数据
     *
     * @param spname SharedPreferences对象的名字
     * @param key    数据的key
     * @return key对应的value
     */
    public static float getFloat(String spname, String key) {
        SharedPreferences sp = MaoApp.getContext().getSharedPreferences(spname, Context.MODE_PRIVATE);
        return sp.getFloat(key, 0);
    }

    /**
     * 获取Boolean类型的缓存数据
     *
     * @param spname SharedPreferences对象的名字
     * @param key    数据的key
     * @return key对应的value
     */
    public static boolean getBoolean(String spname, String key) {
        SharedPreferences sp = MaoApp.getContext().getSharedPreferences(spname, Context.MODE_PRIVATE);
        return sp.getBoolean(key, false);
    }

    /**
     * 将String类型的数据放入缓存中
     *
     * @param spname SharedPreferences对象的名字
     * @param key    数据的key
     * @param value  数据的value
     */
    public static void setValue(String spname, String key, String value) {
        SharedPreferences sp = MaoApp.getContext().getSharedPreferences(spname, Context.MODE_PRIVATE);
        SharedPreferences.Editor keditor = sp.edit();
        keditor.putString(key, value);
        // commit() writes synchronously, so calling this on the main thread blocks it until the
        // disk write finishes. The other setValue overloads behave the same.
        keditor.commit();
    }

    /**
     * 将StringSet类型的数据放入缓存中
     *
     * @param spname SharedPreferences对象的名字
     * @param key    数据的key
     * @param values 数据的value
     */
    public static void setValue(String spname, String key, Set<String> values) {
        SharedPreferences sp = MaoApp.getContext().getSharedPreferences(spname, Context.MODE_PRIVATE);
        SharedPreferences.Editor keditor = sp.edit();
        // The stored set may be the same instance that is passed in, so callers should not change
        // values after this call.
        keditor.putStringSet(key, values);
        keditor.commit();
    }

    /**
     * 将Int类型的数据放入缓存中
     *
     * @param spname SharedPreferences对象的名字
     * @param key    数据的key
     * @param value  数据的value
     */
    public static void setValue(String spname, String key, int value) {
        SharedPreferences sp = MaoApp.getContext().getSharedPreferences(spname, Context.MODE_PRIVATE);
        SharedPreferences.Editor keditor = sp.edit();
        keditor.putInt(key, value);
        keditor.commit();
    }

    /**
     * 将Long类型的数据放入缓存中
     *
     * @param spname SharedPreferences对象的名字
     * @param key    数据的key
     * @param value  数据的value
     */
    public static void setValue(String spname, String key, long value) {
        SharedPreferences sp = MaoApp.getContext().getSharedPreferences(spname, Context.MODE_PRIVATE);
        SharedPreferences.Editor keditor = sp.edit();
        keditor.putLong(key, value);
        keditor.commit();
    }

    /**
     * 将Float类型的数据放入缓存中
     *
     * @param spname SharedPreferences对象的名字
     * @param key    数据的key
     * @param value  数据的value
     */
    public static void setValue(String spname, String key, float value) {
        SharedPreferences sp = MaoApp.getContext().getSharedPreferences(spname, Context.MODE_PRIVATE);
        SharedPreferences.Editor keditor = sp.edit();
        keditor.putFloat(key, value);
        keditor.commit();
    }

    /**
     * 将Boolean类型的数据放入缓存中
     *
     * @param spname SharedPreferences对象的名字
     * @param key    数据的key
     * @param value  数据的value
     */
    public static void setValue(String spname, String key, boolean value) {
        SharedPreferences sp = MaoApp.getContext().getSharedPreferences(spname, Context.MODE_PRIVATE);
        SharedPreferences.Editor keditor = sp.edit();
        keditor.putBoolean(key, value);
        keditor.commit();
    }
}
