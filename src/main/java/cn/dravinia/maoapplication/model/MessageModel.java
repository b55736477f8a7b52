/*
 * Holds one message of the user's inbox, filled key by key from a JSON object in doParseData, plus
 * a local isOpen flag that the JSON never sets. MessageModelList hands a MessageModel to JsonUtils
 * when it parses its rows array.
 */
package cn.dravinia.maoapplication.model;

import org.json.JSONObject;

/**
 * 个人中心->我的消息model
 */
public class MessageModel extends BaseModel {

    public Integer messageId;   //消息id
    public String subject;      //主题
    public long sendTime;       //发送时间
    public Integer senderId;    //发送人id
    public String senderName;   //发送人姓名
    public Integer receiverId;  //接收人id
    public String receiverName; //接收人姓名
    public String content;      //详细内容
    /**
     * doParseData reads this with optInt, so a missing or non-numeric isRead becomes 0, not null,
     * and the message then counts as unread.
     */
    public Integer isRead; //0为未读1为已读
    public Integer msgType;
    /**
     * doParseData leaves this flag alone, so it starts false and changes through setOpen.
     */
    public boolean isOpen = false;

    @Override
    public void doParseData(JSONObject dataObject) {
        // A null object leaves every field at its previous value.
        if (dataObject != null) {
            try {
                // optInt and optString return 0 and an empty string for absent keys, so after a
                // parse the Integer fields hold 0 rather than null.
                messageId = dataObject.optInt("messageId");
                subject = dataObject.optString("subject");
                sendTime = dataObject.optLong("sendTime");
                senderId = dataObject.optInt("senderId");
                senderName = dataObject.optString("senderName");
                receiverId = dataObject.optInt("receiverId");
                receiverName = dataObject.optString("receiverName");
                content = dataObject.optString("content");
                isRead = dataObject.optInt("isRead");
                msgType = dataObject.optInt("msgType");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Integer getIsRead() {
        return isRead;
    }

    public void setIsRead(Integer isRead) {
        this.isRead = isRead;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }
}
