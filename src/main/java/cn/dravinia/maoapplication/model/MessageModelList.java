/*
 * Parses one page of the message list: the total count, the unread count, and the rows array
 * turned into MessageModel objects through JsonUtils.
 */
package cn.dravinia.maoapplication.model;

import cn.dravinia.maoapplication.logic.CodeEnum;
import cn.dravinia.maoapplication.utils.JsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的消息list model
 */
public class MessageModelList extends BaseModel {

    public List<MessageModel> messageModelList;
    public int total;
    public int noRead;

    @Override
    public void doParseData(JSONObject dataObject) {
        if (dataObject != null) {
            total = dataObject.optInt("total");
            noRead = dataObject.optInt("noRead");
            JSONArray jsonArray = dataObject.optJSONArray("rows");
            // The result replaces any earlier list; if dataObject is null the list keeps its prior
            // value, which starts as null.
            messageModelList = new JsonUtils<MessageModel>().parseJSONArray(jsonArray, new MessageModel());
        }
    }

    @Override
    public boolean isAvailable() {
        // A success code alone is not enough: an empty or absent list also makes the page
        // unavailable.
        return mErrorCode == CodeEnum.CODE_0.getCode() && messageModelList != null && !messageModelList.isEmpty();
    }
}
