package com.privalia.outputdesklib.listeners;

import client.callbacks.OnMessageFilter;
import client.callbacks.OnMessageListener;

import com.privalia.outputdesklib.OutputDesk;
import com.privalia.outputdesklib.model.Department;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replaces the department list. Reply: {"type":"GDL","departments":[{"_id","name","parent_id"}...]}.
 */
public class DepartmentListener implements OnMessageFilter, OnMessageListener {

    @Override
    public boolean messageAccept(JSONObject jsonObject) {
        return "GDL".equals(jsonObject.optString("type"));
    }

    @Override
    public void messageReceived(JSONObject jsonObject) {
        JSONArray departments = jsonObject.optJSONArray("departments");
        Department.setAll(departments == null ? new JSONArray() : departments);
        OutputDesk.getInstance().sendBroadCast("desk_department_list");
    }
}
