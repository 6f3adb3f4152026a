package com.tencent.wework.api.model;

/**
 * One id to turn into a name; type 1 user name, 2 department name, 3 gender, 4 user's department,
 * 100 the custom type in typeStr.
 */
public class OpenData {
    public String id;
    public int type;
    public String typeStr;
    /**
     * Left for getOpenData to fill, e.g. "Ada" for id "u1", type 1.
     */
    public String name;
}
