/*
 * Reads the unread-message count from the total key; a missing key gives 0, and a null object
 * leaves total as it was.
 */
package cn.dravinia.maoapplication.model;

import org.json.JSONObject;

/**
 * 读取未读消息总数
 */
public class MessageTotal extends BaseModel {

    public int total;

    @Override
    public void doParseData(JSONObject dataObject) {
        if(dataObject != null){
            total = dataObject.optInt("total");
        }
    }
}
