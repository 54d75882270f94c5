/*
 * One static Gson, built once, serves both directions, so field names map the same way on parse
 * and on output. For example, attackResult maps to attack_result and resultCode to result_code.
 */
package com.talbefen.meglive;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talbefen.meglive.entity.MegliveResponse;

/**
 * Converts the face service's snake_case JSON to and from MegliveResponse.
 */
public final class Converter {
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public static MegliveResponse toMegliveResponse(String json) {
        return GSON.fromJson(json, MegliveResponse.class);
    }

    public static String fromMegliveResponse(MegliveResponse response) {
        return GSON.toJson(response);
    }
}
