/*
 * A shop subcategory with a name and an optional thumbnail taken from a nested "extra" object.
 * Equality and hashing combine the name with the parent subcategory, so two entries with the same
 * name but different parents stay distinct.
 */
package com.i2e1.swapp.model;

import com.i2e1.swapp.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopSubCategory {

    private String name;
    private String thumb;

    private ShopSubCategory parent;


    public ShopSubCategory(JSONObject jObject) {
        try {

            name = JsonUtils.optString(jObject, "shop_sub_cat");

            // The thumbnail is read only when "extra" exists. If "extra" is not an object,
            // getJSONObject throws and thumb stays null.
            if (jObject.has("extra")) {
                JSONObject jExtra = jObject.getJSONObject("extra");
                thumb = JsonUtils.optString(jExtra, "thumb");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public String getThumb() {
        return thumb;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShopSubCategory)) return false;

        ShopSubCategory that = (ShopSubCategory) o;

        if (!name.equals(that.name)) return false;
        // The two objects are equal when both parents are null or when the parents are equal to
        // each other.
        return !(parent != null ? !parent.equals(that.parent) : that.parent != null);

    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        // Uses 0 for a null parent, so a parentless entry hashes to 31 * name.hashCode(), which
        // keeps hashing consistent with equals.
        result = 31 * result + (parent != null ? parent.hashCode() : 0);
        return result;
    }
}
