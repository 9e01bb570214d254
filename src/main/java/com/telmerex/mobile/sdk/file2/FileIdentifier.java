package com.telmerex.mobile.sdk.file2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Base64;

import com.telmerex.mobile.sdk.core2.ErrorFactory;
import com.telmerex.mobile.sdk.model.FileName;

/**
 * Identifies a deployed file by its project id and file id.
 */
public final class FileIdentifier {
   private long projectId;
   private byte[] fileId;
   private String hashCache;

   public FileIdentifier(long projectId, byte[] fileId) {
      // This marker means the hash is not computed yet; getHash fills it in once.
      this.hashCache = "EMPTY";
      this.projectId = projectId;
      // The array is kept, not copied. A later change by the caller alters equals and hashCode,
      // but not a hash already cached.
      this.fileId = fileId;
   }

   public long getProjectId() {
      return this.projectId;
   }

   public byte[] getFileId() {
      return this.fileId.clone();
   }

   /**
    * Hashes the project id bytes followed by the file id, as FileDefinitionIdentifier does with
    * its name.
    */
   public String getHash() {
      // Two threads may both compute the hash, and they produce the same string.
      if(this.hashCache.equals("EMPTY")) {
         byte[] projectIdBytes = ErrorFactory.longToBytes(this.projectId);
         // The project id bytes come first, then the file id.
         byte[] data = new byte[projectIdBytes.length + this.fileId.length];
         System.arraycopy(projectIdBytes, 0, data, 0, projectIdBytes.length);
         System.arraycopy(this.fileId, 0, data, projectIdBytes.length, this.fileId.length);
         this.hashCache = ErrorFactory.formatBytes(ErrorFactory.hashBytes(data));
      }

      return this.hashCache;
   }

   /**
    * 4 project id bytes followed by the file id, Base64 encoded: the string form of the file's
    * FileName.
    */
   public String getEncodedId() throws JSONException {
      return new FileName(this.projectId, this.fileId).toString();
   }

   public boolean equals(Object o) {
      if(this == o) {
         return true;
      } else if(o != null && FileIdentifier.class == o.getClass()) {
         FileIdentifier that = (FileIdentifier)o;
         // The file id is compared by content, which matches hashCode.
         return this.projectId == that.projectId && Arrays.equals(this.fileId, that.fileId);
      } else {
         return false;
      }
   }

   public int hashCode() {
      // Folds the 64-bit project id into 32 bits, as Long.hashCode does.
      int result = (int)(this.projectId ^ this.projectId >>> 32);
      return result * 31 + Arrays.hashCode(this.fileId);
   }

   public String toString() {
      return "SDK File Identifier with project Id " + this.projectId + " and File Id " + ErrorFactory.formatBytes(this.fileId);
   }

   public static JSONObject toJson(FileIdentifier id) throws JSONException {
      JSONObject result = new JSONObject();
      result.put("projectId", id.getProjectId());
      // fromJson reads this back with the basic Base64 decoder.
      result.put("fileId", ErrorFactory.encodeToString(id.fileId));
      return result;
   }

   /**
    * Both keys are required; a missing one or a file id that is not Base64 throws a JSONException.
    */
   public static FileIdentifier fromJson(JSONObject json) throws JSONException {
      // getLong also accepts a numeric string.
      long projectId = json.getLong("projectId");
      try {
         return new FileIdentifier(projectId, Base64.getDecoder().decode(json.getString("fileId")));
      } catch (IllegalArgumentException e) {
         // Turns a decoding error into the JSONException this method declares.
         throw new JSONException(e.getMessage());
      }
   }
}
