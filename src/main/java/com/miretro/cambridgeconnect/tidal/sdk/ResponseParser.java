package com.miretro.cambridgeconnect.tidal.sdk;

import com.google.gson.Gson;

/**
 * This class will contain the logic for parsing the network response
 */
class ResponseParser<T> {

    /**
     * clazz parameter used for making data model
     */
    private Class<T> clazz;

    ResponseParser(Class<T> clazz)
    {
        this.clazz = clazz;
    }

    /**
     * This method takes the response as argument and return the data model with the help of GSON and clazz
     */
    public T parse(String response)
    {
        // A new Gson per call. Gson returns null for null or empty input, and the listener
        // receives that null.
        Gson gson = new Gson();
        return gson.fromJson(response, clazz);
    }


}
