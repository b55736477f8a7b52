/*
 * Sends a form POST with OkHttp and reads the reply as a JSON envelope of "code", "message" and
 * "data". It fills a BaseModel subclass that the caller supplies, in place. The call blocks the
 * calling thread until the reply arrives. Code and message are copied onto the model first. A
 * non-zero code or unreadable JSON becomes an HttpRequestException, and otherwise "data" goes to
 * the model's object parser or array parser.
 */
package cn.dravinia.maoapplication.logic;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.dravinia.maoapplication.MaoApp;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.model.BaseModel;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据获取器, 方法可运行在子线程中
 * 发起网络请求, 并将数据Json解析
 */
public class DataJsonAcquirer<T extends BaseModel> {

    private final static String TAG = "DataJsonAcquirer";
    private Context mContext = MaoApp.getContext();
    private OkHttpClient mClient;

    public DataJsonAcquirer() {
        mClient = new OkHttpClient();
    }

    /**
     * Returns the same instance it was given, filled. An empty url returns the model untouched,
     * with no request, so a fresh model keeps code -1 and reports not available. A null object
     * returns null.
     */
    public T post(String url, FormBody formBody, T object) throws HttpRequestException {

        if (TextUtils.isEmpty(url)) {
            return object;
        }
        Log.d(TAG, "the url is " + url);

        if (object == null) {
            return object;
        }

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        Response response = null;
        try {
            response = mClient.newCall(request).execute();
            // An empty body skips parsing entirely and throws nothing, so the model keeps whatever
            // code it had, which is -1 for a fresh BaseModel.
            String jsonString = response.body().string();
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    JSONObject reJson = new JSONObject(jsonString);
                    int reCode = reJson.optInt("code");
                    // Code and message are set before the check, so a caller that catches the
                    // exception still finds them on the model.
                    object.setErrorCode(reCode);
                    String reMessage = reJson.optString("message");
                    object.setMessage(reMessage);
                    Log.e("获取返回的信息",reCode + "--------" + reMessage);

                    // For example, {"code":3,"message":"x"} throws with code 3 and message "x";
                    // only 0 goes on to the data parse.
                    if (reCode != 0) {
                        throw new HttpRequestException(reCode, reMessage);
                    }

                    // optJSONObject returns null both when "data" is an array and when it is
                    // absent, so the array branch handles both cases; an absent "data" reaches
                    // doParseData(JSONArray) as null.
                    JSONObject jsonObject = reJson.optJSONObject("data");
                    if (jsonObject != null) {
                        object.doParseData(jsonObject);
                        System.out.println("object:"+jsonObject.toString());
                    } else{
                        JSONArray jsonArray = reJson.optJSONArray("data");
                        object.doParseData(jsonArray);
                        System.out.println("t:"+object.toString());
                    }
                } catch (JSONException e) {
                    // A malformed body reports the exception's hash code as the error code, so
                    // that number carries no fixed meaning.
                    throw new HttpRequestException(e.hashCode(), e.getMessage());
                }
            }

        } catch (IOException e) {
            // 没有收到响应时使用 -10000 作为错误码
            throw new HttpRequestException(response == null ? -10000 : response.code(), e.getMessage());
        }
        return object;
    }


}
