package com.i2e1.swapp.util;

import android.text.TextUtils;

import com.i2e1.calredor.support.FileStorage;
import com.i2e1.swapp.application.AppController;

public class CategoryCache {

    public static String getCategoryJson() {
        String content = FileStorage.readFile(AppController.getInstance(), "category_json.txt");
        if (TextUtils.isEmpty(content)) {
            content = "{}";
        }
        return content;
    }

    public static void saveCategoryJson(String content) {
        FileStorage.writeFile(AppController.getInstance(), "category_json.txt", content);
    }
}
