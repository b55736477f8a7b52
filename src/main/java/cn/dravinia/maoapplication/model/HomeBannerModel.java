/*
 * One banner entry read from an ad object. Every key is optional, so an absent one leaves 0 or an
 * empty string.
 */
package cn.dravinia.maoapplication.model;

import org.json.JSONObject;

/**
 * 首页广告图
 */
public class HomeBannerModel extends BaseModel {
    public int adId;
    public String adName;
    public String imageUrl;//图片地址
    public String title;//广告名称
    public String url;

    @Override
    public void doParseData(JSONObject jsonObject) {
        super.doParseData(jsonObject);
        if (jsonObject != null) {
            try {
                adId = jsonObject.optInt("adId");
                adName = jsonObject.optString("adName");
                // The JSON key is "image", not "imageUrl".
                imageUrl = jsonObject.optString("image");
                title = jsonObject.optString("title");
                url = jsonObject.optString("url");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
