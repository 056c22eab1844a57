/*
 * Describes one matching rule as an attribute name, an operator and a value, filled by Gson from
 * JSON keys that match the field names. The operator comes from the "type" key and is returned as
 * raw text; nothing here checks it against the OPERATOR_ constants. toString writes the fields
 * back as pretty-printed JSON.
 */
package co.vallemex.neioo.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class NeiooCriteria {
    public static final String OPERATOR_EQUAL = "equal";
    public static final String OPERATOR_CONTAINS = "contains";
    public static final String OPERATOR_LESS = "less";
    public static final String OPERATOR_LESS_EQUAL = "lessequal";
    public static final String OPERATOR_GREATER = "greater";
    public static final String OPERATOR_GREATER_EQUAL = "greaterequal";
    public static final String OPERATOR_BETWEEN = "between";
    public static final String OPERATOR_NOT_BETWEEN = "notbetween";
    public static final String OPERATOR_IN = "in";
    public static final String OPERATOR_NOT_IN = "notin";

    private String id;
    private String name;
    private String target_attr;
    private String type;
    private String value;
    private String created_at;
    private String updated_at;

    /**
     * Gson matches keys exactly, so a "target_attr" key fills getAttrName and a "type" key fills
     * getOperator. Unknown keys are ignored and absent ones leave null fields.
     */
    public static NeiooCriteria createFromJSON(JSONObject jsonData) {
        return new Gson().fromJson(String.valueOf(jsonData), NeiooCriteria.class);
    }

    public String getAttrName() {
        return target_attr;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOperator() {
        return type;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(this);
    }
}
