/*
 * Parses the home configuration reply: two flags, the banner list under "adList" and the splash ad
 * list under "splashAdList". It then writes the share texts, the deposit and withdrawal minimums
 * and the splash image URLs into the "config" SharedPreferences. A value is written only when
 * present, so a reply that omits a key keeps the stored one. Availability depends on the banner
 * list only, not on the splash list or the stored settings.
 */
package cn.dravinia.maoapplication.model;

import android.content.Context;
import android.content.SharedPreferences;

import cn.dravinia.maoapplication.MaoApp;
import cn.dravinia.maoapplication.logic.CodeEnum;
import cn.dravinia.maoapplication.utils.JsonUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页广告图集合
 */
public class HomeBannerModelList extends BaseModel {
    public boolean isShowGift = false;
    public boolean isShowInvestList = false;
    public List<HomeBannerModel> focusModelList;
    public List<HomeBannerModel> splashAdModelList;

    @Override
    public void doParseData(JSONObject jsonObject) {
        super.doParseData(jsonObject);
        if (jsonObject != null) {
            try {
                // Only the number 1 turns a flag on; 0, 2 or an absent key all give false.
                isShowGift = jsonObject.optInt("isShowGift") == 1;
                isShowInvestList = jsonObject.optInt("isShowInvestList") == 1;
                JSONArray adArray = jsonObject.optJSONArray("adList");
                focusModelList = new JsonUtils<HomeBannerModel>().parseJSONArray(adArray, new HomeBannerModel());

                JSONArray splashAdArray = jsonObject.optJSONArray("splashAdList");
                splashAdModelList = new JsonUtils<HomeBannerModel>().parseJSONArray(splashAdArray, new HomeBannerModel());

                String appShareText = jsonObject.optString("appShareText");
                String appShareUrl = jsonObject.optString("appShareUrl");
                String userSharePage = jsonObject.optString("userSharePage");
                String userShareText = jsonObject.optString("userShareText");
                int minDeposit = jsonObject.optInt("minDeposit");
                int minWithdraw = jsonObject.optInt("minWithdraw");

                SharedPreferences sp = MaoApp.getContext().getSharedPreferences("config",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // optString gives an empty string for a missing key, so this check keeps the value
                // saved earlier instead of blanking it.
                if (!appShareText.isEmpty()) {
                    editor.putString("appShareText", appShareText);
                }
                if (!appShareUrl.isEmpty()) {
                    editor.putString("appShareUrl", appShareUrl);
                }
                if (!userSharePage.isEmpty()) {
                    editor.putString("userSharePage", userSharePage);
                }
                if (!userShareText.isEmpty()) {
                    editor.putString("userShareText", userShareText);
                }
                // Zero also stands for absent here, so a server that really sends 0 cannot clear a
                // stored minimum.
                if (minDeposit != 0) {
                    editor.putInt("minDeposit", minDeposit);
                }
                if (minWithdraw != 0) {
                    editor.putInt("minWithdraw", minWithdraw);
                }
                if (splashAdModelList != null && splashAdModelList.size() > 0) {
                    // Duplicate image URLs collapse in the set: five splash ads that share two
                    // images store two entries.
                    Set<String> splashADSet = new HashSet<>();
                    for (HomeBannerModel homeBannerModel : splashAdModelList) {
                        splashADSet.add(homeBannerModel.imageUrl);
                    }
                    editor.putStringSet("splashAdImgUrl", splashADSet);
                }
                // commit writes synchronously. An exception earlier in this block skips the
                // commit, so none of the edits are saved.
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isAvailable() {
        // Compares against CodeEnum.CODE_0 instead of calling the base check, and also needs a
        // non-empty banner list.
        return mErrorCode == CodeEnum.CODE_0.getCode() && focusModelList != null && !focusModelList.isEmpty();
    }

}
