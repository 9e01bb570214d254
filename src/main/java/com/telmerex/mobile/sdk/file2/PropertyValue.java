/*
 * Holds one value whose meaning comes from its ValueType tag.
 */
package com.telmerex.mobile.sdk.file2;

/**
 * A typed property value: a string (plain or Base64) or a long.
 */
public final class PropertyValue {
   /**
    * Only the field the chosen constructor fills is set; the other keeps its default (null or 0),
    * and nothing ties the type to that field.
    */
   private String stringValue;
   private long longValue;
   private ValueType type;

   public PropertyValue(String value, ValueType type) {
      this.stringValue = value;
      this.type = type;
   }

   public PropertyValue(long value, ValueType type) {
      this.longValue = value;
      this.type = type;
   }

   public ValueType getType() {
      return this.type;
   }

   public String getStringValue() {
      return this.stringValue;
   }

   /**
    * Base64 values share the string field with plain strings.
    */
   public String getBase64Value() {
      return this.stringValue;
   }

   public long getLongValue() {
      return this.longValue;
   }
}
