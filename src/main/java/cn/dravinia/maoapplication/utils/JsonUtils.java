/*
 * Turns JSON arrays into lists of BaseModel subclasses, guided by a template object.
 * parseJSONArray fills entries through the model's own doParseData and clones the template for
 * each next entry. gsonParseJSONArray has Gson build each entry from the template's runtime class,
 * and parseJSONObject2Map runs that Gson path over every array-valued key of an object. Both list
 * methods return null, not an empty list, for a null or empty array.
 */
package cn.dravinia.maoapplication.utils;

import cn.dravinia.maoapplication.model.BaseModel;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类主要功能是对json进行操作
 */

public class JsonUtils<T extends BaseModel> {

    public List<T> parseJSONArray(JSONArray mModel, T t) {
        List<T> mDataList = null;
        if (mModel != null && mModel.length() != 0) {
            mDataList = new ArrayList<>();
            int len = mModel.length();
            // The first entry added is t itself, filled from element 0; each later entry is a
            // clone of t taken after that fill, then overwritten by doParseData.
            T item = t;
            for (int i = 0; i < len; i++) {
                JSONObject jsonObject = mModel.optJSONObject(i);
                // A non-object element still adds an entry, holding whatever data it was cloned
                // with.
                if (jsonObject != null) {
                    item.doParseData(jsonObject);
                }
                if (item != null) {
                    mDataList.add(item);
                }
                // 每次都从传入的模板对象克隆出新的对象
                item = (T) t.clone();
            }
        }
        return mDataList;
    }

    public List<T> gsonParseJSONArray(JSONArray jsonArray, T mModel) {
        List<T> mDataList = null;
        if (jsonArray != null && jsonArray.length() != 0) {
            Gson gson = new Gson();
            mDataList = new ArrayList<>();
            try {
                for (int j = 0; j < jsonArray.length(); j++) {
                    // mModel only supplies the class, and each element's JSON text is parsed into
                    // a new instance; the cast to T is unchecked.
                    T t = (T) gson.fromJson(jsonArray.get(j).toString(), mModel.getClass());
                    mDataList.add(t);
                }
            } catch (JSONException e) {
                // The loop stops here, and the entries parsed so far are returned.
                e.printStackTrace();
            }
        }
        return mDataList;
    }

    public HashMap<String, List<T>> parseJSONObject2Map(JSONObject mModel, T t) {
        HashMap<String, List<T>> resultMap = new HashMap<>();
        Iterator<?> it = mModel.keys();
        try {
            while (it.hasNext()) {
                String key = (String) it.next();
                Object typeobj = mModel.get(key);
                // Keys whose value is not an array are left out of the map, and an empty array
                // maps to null.
                if (typeobj instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) typeobj;
                    List<T> dataList = gsonParseJSONArray(jsonArray, t);
                    resultMap.put(key, dataList);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultMap;
    }
}
