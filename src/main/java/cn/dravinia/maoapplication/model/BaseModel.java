/*
 * Common base for reply models. It holds the envelope code, message and investId, gives subclasses
 * object and array parsers to override, and judges success by the code alone. The code starts at
 * -1, so a model that was never filled reports not available. The Gson names map the JSON keys
 * "code", "message" and "investId" onto these fields when Gson is used.
 */
package cn.dravinia.maoapplication.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础数据模型
 */
public class BaseModel implements Serializable, Cloneable {
    /**
     * 错误码,初始化为失败
     */
    @SerializedName("code")
    protected int mErrorCode = -1;

    /**
     * 消息
     */
    @SerializedName("message")
    protected String mMessage;

    /**
     * 投资id
     */
    @SerializedName("investId")
    protected String mInvestId;

    @Override
    public Object clone() {
        BaseModel copy = null;
        try {
            // Object.clone makes a shallow copy, so lists and other referenced objects are shared
            // with the original. The catch cannot fire here because the class implements
            // Cloneable.
            copy = (BaseModel) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }


    /**
     * 从JSON中获取数据
     */
    public void doParseData(JSONObject jsonObject) {

        try {
            // An absent "message" keeps the one already held, and investId is still read.
            this.mMessage = jsonObject.optString("message", mMessage);
            this.mInvestId = jsonObject.getString("investId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从JSON中获取数据
     */
    public void doParseData(JSONArray jsonArray) {
    }

    public void setErrorCode(int code) {
        mErrorCode = code;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getInvestId() {
        return mInvestId;
    }

    /**
     * 判断是否成功获取了数据
     */
    public boolean isAvailable() {
        // Only 0 counts as success; both the initial -1 and any server error code give false.
        return mErrorCode == 0;
    }
}
