/*
 * Supplies Retrofit with response converters built on one shared Gson instance. Each requested
 * type gets its Gson TypeAdapter, wrapped in a GsonResponseBodyConverter.
 */
package com.branovel.branovel.net.gson;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Hands every answer body to GsonResponseBodyConverter.
 */
public final class GsonConverterFactory extends Converter.Factory {

    private final Gson gson = new Gson();

    public static GsonConverterFactory create() {
        return new GsonConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // No request body converter is overridden, so the base Factory returns null for request
        // bodies.
        return new GsonResponseBodyConverter<>(gson, gson.getAdapter(TypeToken.get(type)));
    }
}
