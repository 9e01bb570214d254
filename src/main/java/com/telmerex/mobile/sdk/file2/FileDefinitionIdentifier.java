/*
 * Identifies a file definition by project id and definition name, and derives three forms from
 * that pair: a lazily cached hash string, an encoded id and a JSON object. Equality and hashCode
 * use the same two fields, so instances work as map keys. toJson and fromJson round-trip through
 * the keys projectId and fileDefinitionName.
 */
package com.telmerex.mobile.sdk.file2;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.core2.ErrorFactory;
import com.telmerex.mobile.sdk.serialization.Serializer;

public final class FileDefinitionIdentifier {
   private long projectId;
   private String fileDefinitionName;
   /**
    * Holds the sentinel "EMPTY" until getHash first runs; the two identity fields are only set in
    * the constructor, so the cached value stays valid once computed.
    */
   private String hashCache;

   public FileDefinitionIdentifier(long projectId, String fileDefinitionName) {
      this.hashCache = "EMPTY";
      this.projectId = projectId;
      this.fileDefinitionName = fileDefinitionName;
   }

   public String getFileDefinitionName() {
      return this.fileDefinitionName;
   }

   public long getProjectId() {
      return this.projectId;
   }

   public String getHash() {
      // Joins the project id bytes and the name bytes into one array and passes it through
      // ErrorFactory.hashBytes and formatBytes; later calls return the cached string.
      if(this.hashCache.equals("EMPTY")) {
         byte[] projectIdBytes = ErrorFactory.longToBytes(this.projectId);
         byte[] fileDefinitionNameBytes = ErrorFactory.stringToBytes(this.fileDefinitionName);
         byte[] data = new byte[projectIdBytes.length + fileDefinitionNameBytes.length];
         System.arraycopy(projectIdBytes, 0, data, 0, projectIdBytes.length);
         System.arraycopy(fileDefinitionNameBytes, 0, data, projectIdBytes.length, fileDefinitionNameBytes.length);
         this.hashCache = ErrorFactory.formatBytes(ErrorFactory.hashBytes(data));
      }

      return this.hashCache;
   }

   public String getEncodedId() throws JSONException {
      try {
         // 4 project id bytes followed by the serialized definition name
         byte[] byteArray = ErrorFactory.uint32ToBytes(this.getProjectId());
         byte[] fileNameBytes = Serializer.serializeString(this.getFileDefinitionName());
         byte[] newArr = new byte[fileNameBytes.length + 4];
         System.arraycopy(byteArray, 0, newArr, 0, 4);
         System.arraycopy(fileNameBytes, 0, newArr, 4, fileNameBytes.length);
         return ErrorFactory.encodeToString(newArr);
      } catch (Exception e) {
         throw new JSONException(e.getMessage());
      }
   }

   public boolean equals(Object o) {
      if(this == o) {
         return true;
      } else if(o != null && FileDefinitionIdentifier.class == o.getClass()) {
         FileDefinitionIdentifier that = (FileDefinitionIdentifier)o;
         if(this.projectId != that.projectId) {
            return false;
         } else {
            return this.fileDefinitionName != null?this.fileDefinitionName.equals(that.fileDefinitionName):that.fileDefinitionName == null;
         }
      } else {
         return false;
      }
   }

   public int hashCode() {
      // Folds the 64-bit project id into an int by XOR-ing its high and low halves; e.g. project
      // id 5 with a null name gives (5 + 13423) * 31 = 416268.
      int result = (int)(this.projectId ^ this.projectId >>> 32);
      return (result + 13423) * 31 + (this.fileDefinitionName != null?this.fileDefinitionName.hashCode():0);
   }

   public String toString() {
      return "SDK File Definition Identifier with project Id " + this.projectId + " and File Definition Name " + this.fileDefinitionName;
   }

   public static JSONObject toJson(FileDefinitionIdentifier id) throws JSONException {
      JSONObject result = new JSONObject();
      result.put("projectId", id.getProjectId());
      result.put("fileDefinitionName", id.getFileDefinitionName());
      return result;
   }

   public static FileDefinitionIdentifier fromJson(JSONObject json) throws JSONException {
      // getLong and getString throw JSONException when a key is missing, so both fields are
      // required.
      long projectId = json.getLong("projectId");
      String fileDefinitionName = json.getString("fileDefinitionName");
      return new FileDefinitionIdentifier(projectId, fileDefinitionName);
   }
}
