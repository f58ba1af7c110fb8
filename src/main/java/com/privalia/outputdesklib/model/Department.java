package com.privalia.outputdesklib.model;

import com.privalia.outputdesklib.database.models.Model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The desk departments (GDL), held in memory. A department with an empty parent id is a top-level
 * department; the others are its sub-departments. A ticket keeps the top-level id in
 * department_pid and the sub-department id (or "") in department_id.
 */
public class Department {
    /**
     * First entry of the department lists: no department (in the list filter: every department).
     */
    public static final String NO_DEPARTMENT = "No Department";

    private static final ArrayList<Department> departments = new ArrayList<>();

    public String id = "";
    public String name = "";
    public String parentId = "";
    private final ArrayList<Department> subDepartments = new ArrayList<>();

    public static synchronized void setAll(JSONArray array) {
        departments.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null)
                continue;
            Department department = new Department();
            department.id = Model.getString(object, Model.jsonkey__id);
            department.name = Model.getString(object, "name");
            department.parentId = Model.getString(object, "parent_id");
            departments.add(department);
        }
        for (Department department : departments) {
            if (!department.parentId.isEmpty()) {
                Department parent = find(department.parentId);
                if (parent != null)
                    parent.subDepartments.add(department);
            }
        }
    }

    public static synchronized void clearAll() {
        departments.clear();
    }

    private static Department find(String id) {
        for (Department department : departments) {
            if (department.id.equals(id))
                return department;
        }
        return null;
    }

    /**
     * NO_DEPARTMENT followed by the top-level department names.
     */
    public static synchronized ArrayList<String> getAllDepartmentName() {
        ArrayList<String> names = new ArrayList<>();
        names.add(NO_DEPARTMENT);
        for (Department department : departments) {
            if (department.parentId.isEmpty())
                names.add(department.name);
        }
        return names;
    }

    /**
     * Id of the department with this name, at any level; "" when there is none.
     */
    public static synchronized String departmentIdFromName(String name) {
        for (Department department : departments) {
            if (department.name.equals(name))
                return department.id;
        }
        return "";
    }

    /**
     * Department id for the saved list filter; "" (every department) for no filter or an unknown
     * name.
     */
    public static String departmentIdFromNameForFilter(String filter) {
        if (filter == null || filter.isEmpty() || NO_DEPARTMENT.equals(filter))
            return "";
        return departmentIdFromName(filter);
    }

    /**
     * "" for an unknown id.
     */
    public static synchronized String nameFromDepartmentId(String id) {
        Department department = find(id);
        return department == null ? "" : department.name;
    }

    /**
     * The top-level department with this id, or null.
     */
    public static synchronized Department getParentDepartmentForId(String id) {
        Department department = find(id);
        if (department == null || !department.parentId.isEmpty())
            return null;
        return department;
    }

    public boolean hasSubDepartments() {
        return !subDepartments.isEmpty();
    }

    /**
     * This department's own name at 0 (it stands for the department itself), then its
     * sub-departments.
     */
    public String[] allSubDepartmentNames() {
        String[] names = new String[subDepartments.size() + 1];
        names[0] = name;
        for (int i = 0; i < subDepartments.size(); i++)
            names[i + 1] = subDepartments.get(i).name;
        return names;
    }
}
