/*
 * Response holding the parsed categories. The list starts empty.
 */
package com.i2e1.api.response;

import com.i2e1.swapp.model.Category;

import java.util.ArrayList;

public class CategoryResponse extends BaseResponse {

    public ArrayList<Category> categories = new ArrayList<>();
}
