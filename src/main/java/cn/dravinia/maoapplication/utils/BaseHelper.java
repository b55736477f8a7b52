/*
 * Turns a PayOrder into the two forms payment needs, and parses the payment result. params
 * collects the order's non-empty instance fields into a name-sorted map. sortParam joins that map,
 * without sign, into the string to be signed. toJSONString serializes the whole map with sign
 * included, and string2JSON parses a reply without throwing.
 */
package cn.dravinia.maoapplication.utils;

import cn.dravinia.maoapplication.model.PayOrder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付订单的签名串、JSON串与支付结果的解析
 */
public class BaseHelper {

    /**
     * 待签名串：除sign外的非空参数按参数名排序，拼成 key=value&key=value
     */
    public static String sortParam(PayOrder order) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params(order).entrySet()) {
            if (!"sign".equals(entry.getKey())) {
                // Example: with busi_partner "a", no_order "5", notify_url "u" and sign "s", the
                // result is "busi_partner=a&no_order=5&notify_url=u". no_order comes before
                // notify_url because '_' sorts before 't'. Values are not URL-encoded.
                sb.append(sb.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * 交给支付的订单JSON串（含sign）
     */
    public static String toJSONString(PayOrder order) {
        return new JSONObject(params(order)).toString();
    }

    /**
     * 解析支付结果，解析不了时返回空的JSONObject
     */
    public static JSONObject string2JSON(String str) {
        try {
            return new JSONObject(str);
        } catch (JSONException | NullPointerException e) {
            // Malformed or null input gives an empty object, so callers find missing keys instead
            // of catching errors.
            return new JSONObject();
        }
    }

    //订单的非空字段，按字段名排序
    private static TreeMap<String, String> params(PayOrder order) {
        TreeMap<String, String> map = new TreeMap<String, String>();
        for (Field field : PayOrder.class.getDeclaredFields()) {
            // Static and compiler-added fields are skipped, so only the order's own instance
            // fields become parameters.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(order);
                // Null and "" are both left out, so here an unset field and an empty one look the
                // same.
                if (value != null && value.toString().length() > 0) {
                    map.put(field.getName(), value.toString());
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be read is only logged and left out of the map.
                e.printStackTrace();
            }
        }
        return map;
    }
}
