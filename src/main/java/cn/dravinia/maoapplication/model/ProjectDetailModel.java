/*
 * Parses a JSON array of named sections describing a project. Each section's defineName goes into
 * titleList in array order. Its defineList and imageList arrays become lists of TextDefineModel
 * and ImageDefineModel, stored under that same name in textDetailInfo and imageDetailInfo. Callers
 * can walk titleList and look up each title in the two maps. A section without one of the arrays
 * has no entry in that map, so such a lookup returns null.
 */
package cn.dravinia.maoapplication.model;

import cn.dravinia.maoapplication.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectDetailModel extends BaseModel {

    /**
     * These collections are never cleared, so parsing twice on the same instance appends to
     * titleList and keeps earlier map entries unless a title repeats.
     */
    public List<String> titleList = new ArrayList<String>();
    public Map<String, List<TextDefineModel>> textDetailInfo = new HashMap<>();
    public Map<String, List<ImageDefineModel>> imageDetailInfo = new HashMap<>();

    @Override
    public void doParseData(JSONArray jsonArray) {
        super.doParseData(jsonArray);
        if (jsonArray != null) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // getJSONObject throws when an element is not an object; the catch below then
                    // ends the loop, keeping the sections already read.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // A missing defineName gives an empty-string key. A duplicate name adds the
                    // title twice, but the later section's lists replace the earlier ones in the
                    // maps.
                    String defineName = jsonObject.optString("defineName");
                    titleList.add(defineName);
                    JSONArray defineListArray = jsonObject.optJSONArray("defineList");
                    if (defineListArray != null) {
                        List<TextDefineModel> textDefineModelList = new JsonUtils<TextDefineModel>
                                ().parseJSONArray(defineListArray, new TextDefineModel());
                        textDetailInfo.put(defineName, textDefineModelList);
                    }
                    JSONArray defineImageArray = jsonObject.optJSONArray("imageList");
                    if (defineImageArray != null) {
                        List<ImageDefineModel> imageDefineModelList = new JsonUtils<ImageDefineModel>
                                ().parseJSONArray(defineImageArray, new ImageDefineModel());
                        imageDetailInfo.put(defineName, imageDefineModelList);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isAvailable() {
        // Adds nothing to BaseModel's check; it does not test whether any section was parsed.
        return super.isAvailable();
    }

    @Override
    public String toString() {
        return "ProjectDetailModel{" +
                "titleList=" + titleList +
                ", textDetailInfo=" + textDetailInfo +
                ", imageDetailInfo=" + imageDetailInfo +
                '}';
    }

    public static class TextDefineModel extends BaseModel {
        public String itemName;
        public String itemValue;

        @Override
        public void doParseData(JSONObject dataResponseObject) {
            super.doParseData(dataResponseObject);
            if (dataResponseObject != null) {
                itemName = dataResponseObject.optString("itemName");
                itemValue = dataResponseObject.optString("itemValue");
            }
        }

        @Override
        public String toString() {
            return "TextDefineModel{" +
                    "itemName='" + itemName + '\'' +
                    ", itemValue='" + itemValue + '\'' +
                    '}';
        }
    }

    public static class ImageDefineModel extends BaseModel {
        public String imageName;
        public String imageUrl;

        @Override
        public void doParseData(JSONObject dataResponseObject) {
            super.doParseData(dataResponseObject);
            if (dataResponseObject != null) {
                imageName = dataResponseObject.optString("imageName");
                // The URL comes from the key url, not imageUrl.
                imageUrl = dataResponseObject.optString("url");
            }
        }
    }
}
