package com.ixsadex.fusion.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.fusion.connector.datastore.ignite.cache.mapping.GsonMapDeserializerDoubleAsIntFix;

import java.util.Map;

/**
 * Builds the Gson used to read and write API JSON: maps keep whole numbers as integers instead
 * of turning them into doubles.
 */
public final class GsonFactory {

  private GsonFactory() {
  }

  public static Gson build() {
    return new GsonBuilder()
        .registerTypeAdapter(new TypeToken<Map<String, Object>>() {}.getType(), new GsonMapDeserializerDoubleAsIntFix())
        .create();
  }
}
