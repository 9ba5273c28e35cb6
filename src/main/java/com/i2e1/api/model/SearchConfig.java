package com.i2e1.api.model;

public class SearchConfig {

    /** Listings per page of search results (never 0: callers divide by it). */
    public int pageSize = 10;

    public boolean isArea51;
}
