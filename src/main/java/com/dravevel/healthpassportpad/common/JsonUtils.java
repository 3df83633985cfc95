/*
 * Parses a JSON string into an instance of the given class, using a new Gson on each call.
 */
package com.dravevel.healthpassportpad.common;

import com.google.gson.Gson;

public class JsonUtils {
    /**
     * json字符串转成实体
     */
    public static <T> T jsonParse2Enity(String json, Class<T> clazz) {
        return new Gson().fromJson(json, clazz);
    }
}
