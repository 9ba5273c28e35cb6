/*
 * Turns category JSON into a named list of subcategory items. Each item carries three audience
 * flags. filterByAudience builds a new Category with the same name that holds only the items whose
 * flag matches the requested audience.
 */
package com.i2e1.swapp.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Category {

    private String name;
    private ArrayList<SubCategoryItem> subCategories;

    /**
     * Used only by filterByAudience, which fills the fields directly and never reads JSON; the
     * list stays null until it is assigned.
     */
    private Category() {}

    /**
     * Builds the list in a local variable and assigns it after the try, so the field is never null
     * here. If parsing fails partway, the field holds the items parsed before the failure.
     */
    public Category(JSONObject jObject) {

        ArrayList<SubCategoryItem> subCategories = new ArrayList<>();

        try {

            // If "category" is absent, the exception skips the loop entirely: the name stays null
            // and the list stays empty.
            name = jObject.getString("category");

            JSONArray array = jObject.getJSONArray("subCategories");
            for (int i = 0; i < array.length(); i++) {

                SubCategoryItem item = new SubCategoryItem(array.getJSONObject(i));
                subCategories.add(item);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        this.subCategories = subCategories;
    }

    public String getName() {
        return name;
    }

    public ArrayList<SubCategoryItem> getSubCategories() {
        return subCategories;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Category)) return false;

        Category category = (Category) o;

        // Equality depends on the name alone; the subcategory lists are not compared.
        return name.equals(category.name);
    }

    public enum AudienceType {

        SHOPS, SERVICES, PUBLIC_PLACES

    }

    /**
     * The returned items are the same objects as in this category, not copies. An item with
     * isProduct and isService both true appears in the SHOPS result and in the SERVICES result.
     */
    public Category filterByAudience(AudienceType type) {

        Category category = new Category();
        category.name = this.name;

        ArrayList<SubCategoryItem> subCategories = new ArrayList<>();

        // The list is null only for a Category made by the private constructor.
        if (this.subCategories != null) {

            for (SubCategoryItem item : this.subCategories) {
                switch (type) {
                    case SHOPS:
                        if (item.product) {
                            subCategories.add(item);
                        }
                        break;
                    case SERVICES:
                        if (item.service) {
                            subCategories.add(item);
                        }
                        break;
                    case PUBLIC_PLACES:
                        if (item.publicPlace) {
                            subCategories.add(item);
                        }
                        break;
                }
            }

        }

        category.subCategories = subCategories;
        return category;
    }

    public static class SubCategoryItem {

        private long id;
        private String name;
        private String image;
        private boolean product;
        private boolean service;
        private boolean publicPlace;

        /**
         * Keys are read in order, and the first missing or mistyped key ends the read. A missing
         * "isService" leaves service and publicPlace false and image null, while id, name and
         * product are already set.
         */
        SubCategoryItem(JSONObject jObject) {
            try {

                id = jObject.getLong("id");
                name = jObject.getString("subCategory");
                product = jObject.getBoolean("isProduct");
                service = jObject.getBoolean("isService");
                publicPlace = jObject.getBoolean("isPublic");
                image = jObject.getString("img");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public String getName() {
            return name;
        }

        public String getImage() {
            return image;
        }

    }

}
