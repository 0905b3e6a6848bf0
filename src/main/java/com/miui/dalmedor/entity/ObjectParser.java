package com.miui.dalmedor.entity;

import org.json.JSONObject;

/**
 * An entity that fills itself from a JSON object and returns the parsed object.
 */
public interface ObjectParser<T> {
    T parse(JSONObject jsonObject);
}
