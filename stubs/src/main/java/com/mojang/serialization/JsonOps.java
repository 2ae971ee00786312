// Stand-in for DataFixerUpper's JsonOps: plain, only what the stand-in's codecs need.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class JsonOps implements DynamicOps<JsonElement> {
	public static final JsonOps INSTANCE = new JsonOps();

	private JsonOps() {
	}

	public JsonElement createInt(int value) { return new JsonPrimitive(value); }
	public JsonElement createLong(long value) { return new JsonPrimitive(value); }
	public JsonElement createFloat(float value) { return new JsonPrimitive(value); }
	public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }
	public JsonElement createString(String value) { return new JsonPrimitive(value); }

	public JsonElement createList(Stream<JsonElement> values) {
		JsonArray array = new JsonArray();
		values.forEach(array::add);
		return array;
	}

	public JsonElement createMap(Map<String, JsonElement> map) {
		JsonObject object = new JsonObject();
		map.forEach(object::add);
		return object;
	}

	public DataResult<Number> getNumberValue(JsonElement input) {
		if (input instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber());
		if (input instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
		return DataResult.error(() -> "Not a number: " + input);
	}

	public DataResult<Boolean> getBooleanValue(JsonElement input) {
		if (input instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean());
		return getNumberValue(input).map(n -> n.intValue() != 0);
	}

	public DataResult<String> getStringValue(JsonElement input) {
		// A JSON number is rejected here as not a string, whereas DataFixerUpper's JsonOps returns
		// the number's text.
		if (input instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
		return DataResult.error(() -> "Not a string: " + input);
	}

	public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
		if (input instanceof JsonArray array) return DataResult.success(array.asList().stream());
		return DataResult.error(() -> "Not a list: " + input);
	}

	public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
		if (input instanceof JsonObject object) return DataResult.success(new LinkedHashMap<>(object.asMap()));
		return DataResult.error(() -> "Not a map: " + input);
	}
}
