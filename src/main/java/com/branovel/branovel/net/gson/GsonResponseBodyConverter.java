/*
 * Turns a Retrofit response body into T. It reads the body text, decrypts the string under the
 * "data" key with SecurityUtil.decryptLongText, and writes the result back as a JSON array, a JSON
 * object or a plain string. The rewritten text then goes to the Gson adapter. If any step of the
 * rewrite throws, the adapter parses the original body text unchanged.
 */
package com.branovel.branovel.net.gson;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.branovel.branovel.util.SecurityUtil;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Converter;

final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        // string() consumes the body, so it is read once here and the text is reused below.
        String vStr = value.string();
        try {
            JSONObject jsonObject = new JSONObject(vStr);
            // getString throws when there is no "data" key; the catch below then keeps the
            // original text.
            String decodeStr = SecurityUtil.decryptLongText(jsonObject.getString("data"));
            // A null or empty decrypted result leaves vStr as received.
            if (decodeStr != null && decodeStr.length() != 0) {
                // Array is tried before object, and text that parses as neither stays a string.
                // For example, a decrypted "[1,2]" makes the adapter see {"data":[1,2],...}
                // instead of a quoted string.
                if(isJsonArray(decodeStr)){
                    JSONArray jsonArray = new JSONArray(decodeStr);
                    jsonObject.put("data", jsonArray);
                }else if(isJsonObj(decodeStr)){
                    jsonObject.put("data", new JSONObject(decodeStr));
                }else{
                    jsonObject.put("data", decodeStr);
                }
                vStr = jsonObject.toString();
            }
        } catch (Exception e) {
        }

        Log.e("ResponseJson", vStr);
        return adapter.fromJson(vStr);
    }

    public boolean isJsonArray(String str){

        return isJson(str,JsonArray.class);

    }

    public boolean isJsonObj(String str){

        return isJson(str,JsonObject.class);

    }


    /**
     * This T shadows the class's T. It returns true exactly when Gson parses str as clazz without
     * throwing.
     */
    public <T> boolean isJson(String str,Class<T> clazz){
        try {
            new Gson().fromJson(str, clazz);
            return true;
        } catch(Exception e) {
            return false;
        }
    }
}
