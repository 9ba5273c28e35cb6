/*
 * Response holding the bookmarked session records. The list starts empty.
 */
package com.i2e1.api.response;

import com.i2e1.swapp.model.SessionRecord;

import java.util.ArrayList;

public class BookmarkResponse extends BaseResponse {

    public ArrayList<SessionRecord> bookmarks = new ArrayList<>();
}
