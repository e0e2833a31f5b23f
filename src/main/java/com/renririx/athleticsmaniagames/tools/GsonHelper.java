/*
 * Lazily builds one shared Gson that writes and reads java.util.Date in the "/Date(milliseconds)/"
 * text form. The serializer wraps epoch milliseconds in that form. The deserializer strips the
 * wrapper and an optional "+0000" suffix, then parses the number that is left; any text that does
 * not reduce to a plain long yields null.
 */
package com.renririx.athleticsmaniagames.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class GsonHelper {
	private static Gson gsonInstance = null;

	public static Gson getGsonInstance() {
		if (gsonInstance == null) {
			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(java.util.Date.class, new DotNetDateDeserializer());
			builder.registerTypeAdapter(java.util.Date.class, new DotNetDateSerializer());
			gsonInstance = builder.create();
		}
		return gsonInstance;
	}

	public static class DotNetDateSerializer implements JsonSerializer<Date> {
		@Override
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
			if(src == null) {
				return null;
			}
			// For example, epoch milliseconds 1000 become "/Date(1000)/".
			String dateString = "/Date(" + src.getTime() + ")/";
			return new JsonPrimitive(dateString);
		}
	}

	public static class DotNetDateDeserializer implements JsonDeserializer<Date> {
		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			try {
				// strip the .NET "/Date(...)/" wrapper to get the milliseconds
				String dateString = json.getAsString();
				// The stripping order matters. "/Date(1000+0000)/" becomes "1000+0000)/" and then
				// "1000". "/Date(1000)/" skips the second step and becomes "1000" at the third.
				// Other offsets, such as "+0100", stay in the text and make parsing fail.
				if(dateString != null) dateString = dateString.replace("/Date(", "");

				if(dateString != null) dateString = dateString.replace("+0000)/", "");

				if(dateString != null) dateString = dateString.replace(")/", "");

				// A parse failure is caught below, so the field is set to null instead of failing
				// the whole document.
				long timeInMillis = Long.parseLong(dateString);
				return new Date(timeInMillis);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}
}
