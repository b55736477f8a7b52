/*
 * Parses one page of projects: the total count and the rows array turned into ProjectModel objects
 * by JsonUtils.
 */
package cn.dravinia.maoapplication.model;

import cn.dravinia.maoapplication.logic.CodeEnum;
import cn.dravinia.maoapplication.utils.JsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectModelList extends BaseModel {
    /**
     * Has no initializer, so it stays null until a parse with a non-null object runs; isAvailable
     * treats null as unavailable.
     */
    public List<ProjectModel> projectModelList;
    public int total;

    @Override
    public void doParseData(JSONObject dataObject) {
        if (dataObject != null) {

                total = dataObject.optInt("total");
                JSONArray jsonArray = dataObject.optJSONArray("rows");
                projectModelList = new JsonUtils<ProjectModel>().parseJSONArray(jsonArray, new ProjectModel());


        }
    }

    @Override
    public boolean isAvailable() {
        // Needs the success code and at least one project, so an empty page counts as unavailable.
        return mErrorCode == CodeEnum.CODE_0.getCode() && projectModelList != null && !projectModelList.isEmpty();
    }
}
