/*
 * Pairs a typed value with either a known key or a free-form name, builds that pair from backend
 * metadata items, and round-trips it through JSON. fromMetadataItem sorts the item's value into
 * one ValueType case and prefers the system name over the custom one. toJson writes the key or
 * name, the type and the value; fromJson reads back exactly that shape, so the two must change
 * together.
 */
package com.telmerex.mobile.sdk.file2;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.model2.MetadataItem;
import com.telmerex.mobile.sdk.model2.ParamValue;

/**
 * A file property: a value under a known key or under a custom name.
 */
public final class FileProperty {
   /**
    * Each constructor sets one of key and name and leaves the other null.
    */
   private PropertyKey key;
   private String name;
   private PropertyValue value;

   public FileProperty(PropertyKey key, PropertyValue value) {
      this.key = key;
      this.value = value;
   }

   public FileProperty(String name, PropertyValue value) {
      this.name = name;
      this.value = value;
   }

   public boolean hasKey() {
      return this.key != null;
   }

   public PropertyKey getKey() {
      return this.key;
   }

   public boolean hasName() {
      return this.name != null;
   }

   public String getName() {
      return this.name;
   }

   public PropertyValue getValue() {
      return this.value;
   }

   /**
    * A property needs a key or a name and a value of a known type.
    */
   public boolean isUsable() {
      // value must be non-null here; an emptyValue property counts as usable, so a property that
      // removes a value passes.
      return (this.hasKey() || this.hasName()) && this.value.getType() != ValueType.unknownValue;
   }

   /**
    * A backend item without a value gives an empty value, which removes the property; one with
    * several values gives an unknown value.
    */
   public static FileProperty fromMetadataItem(MetadataItem item) {
      ParamValue v = item.getValue();
      PropertyValue value;
      // Checks run in order: no value gives empty, then more than one value gives unknown, then
      // long before string before Base64; e.g. an item with only a long gives longValue, one with
      // a long and a string gives unknownValue.
      if(v == null || v.getStringValue() == null && v.getLongValue() == null && v.getBase64BinaryValue() == null) {
         value = new PropertyValue("", ValueType.emptyValue);
      } else if(!v.hasExactlyOneValue()) {
         value = new PropertyValue("", ValueType.unknownValue);
      } else if(v.getLongValue() != null) {
         value = new PropertyValue(v.getLongValue(), ValueType.longValue);
      } else if(v.getStringValue() != null) {
         value = new PropertyValue(v.getStringValue(), ValueType.stringValue);
      } else {
         value = new PropertyValue(v.getBase64BinaryValue(), ValueType.base64Value);
      }

      if(item.getSystemParamName() != null) {
         // The system name is mapped by its enum name, so it must match a PropertyKey constant or
         // valueOf throws IllegalArgumentException.
         return new FileProperty(PropertyKey.valueOf(item.getSystemParamName().name()), value);
      }
      return new FileProperty(item.getCustomParamName(), value);
   }

   public static JSONObject toJson(FileProperty property) throws JSONException {
      JSONObject result = new JSONObject();
      if(property.hasKey()) {
         result.put("key", property.key.name());
      } else {
         result.put("name", property.name);
      }
      result.put("type", property.value.getType().name());
      // Longs are written as JSON numbers; every other type writes the string field, which also
      // holds the Base64 text.
      if(property.value.getType() == ValueType.longValue) {
         result.put("value", property.value.getLongValue());
      } else {
         result.put("value", property.value.getStringValue());
      }
      return result;
   }

   public static FileProperty fromJson(JSONObject json) throws JSONException {
      // A type or key that is not an enum constant makes valueOf throw IllegalArgumentException
      // rather than JSONException.
      ValueType type = ValueType.valueOf(json.getString("type"));
      PropertyValue value = type == ValueType.longValue
            ? new PropertyValue(json.getLong("value"), type)
            : new PropertyValue(json.getString("value"), type);
      // Key is checked before name, matching toJson, which writes the key when there is one and
      // the name otherwise.
      if(json.has("key")) {
         return new FileProperty(PropertyKey.valueOf(json.getString("key")), value);
      }
      return new FileProperty(json.getString("name"), value);
   }
}
