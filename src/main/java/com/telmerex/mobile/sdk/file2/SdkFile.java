/*
 * Models one file or file definition known to the SDK: its lifecycle state, an identifier (either
 * a concrete file identifier or a definition identifier), a metadata version, a list of properties
 * and several status flags. Instances are built from a FileUpdate, a WalletApplication or stored
 * JSON, and converted back to JSON or to a FileInfo record. mergeFrom folds a newer instance into
 * an existing one and records in the changed flag whether anything differed. The activated and
 * default setters record real changes in a separate modified flag that consumeModified reads and
 * clears. Equality and hashCode depend only on the two identifiers.
 */
package com.telmerex.mobile.sdk.file2;

import com.elrevia.params.AppStatus;
import com.elrevia.params.WalletApplication;
import com.elrevia.params.WalletMetadata;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.core2.ErrorFactory;
import com.telmerex.mobile.sdk.core2.ResultCode;
import com.telmerex.mobile.sdk.model2.FileDefinitionId;
import com.telmerex.mobile.sdk.model2.FileInfo;
import com.telmerex.mobile.sdk.model2.FileInfoStatus;
import com.telmerex.mobile.sdk.model2.FileUpdate;
import com.telmerex.mobile.sdk.model2.TargetPlugin;
import com.telmerex.mobile.sdk.model2.MetadataItem;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.common.OperationResult;

public final class SdkFile {
   private static String rfu1Key = "RFU1";
   private static String rfu2Key = "RFU2";
   private static String rfu3Key = "RFU3";
   private static String storageVersionKey = "storageVersion";
   private static String fileTypeKey = "fileType";
   private static String fileVersionKey = "fileVersion";
   private static String fileStatusKey = "fileStatus";
   private static String fileIdKey = "fileId";
   private static String fileDefinitionIdKey = "fileDefinitionId";
   private static String metadataVersionKey = "metadataVersion";
   private static String metadataKey = "metadata";
   private static String metaKey = "meta";
   private static String targetPluginKey = "targetPlugin";
   private static String missingSeDataKey = "missingSeData";
   private static String fileValidKey = "fileValid";
   private static String rfu0Key = "RFU0";
   /**
    * storageVersion, fileVersion, fileType and the four RFU values are written to and read from
    * JSON unchanged; the converters always reset them to 3 and zeros.
    */
   private int storageVersion = 3;
   private int fileVersion = 0;
   private int fileType = 0;
   private int rfu0 = 0;
   private int rfu1 = 0;
   private int rfu2 = 0;
   private int rfu3 = 0;
   private FileState fileStatus;
   private FileIdentifier fileIdentifier;
   private FileDefinitionIdentifier fileDefinitionIdentifier;
   private long metadataVersion;
   private List<FileProperty> properties;
   /**
    * Tells whether properties came from a source that carried metadata; toJson writes the property
    * list only when this is true, so a non-empty list with this flag false is not persisted.
    */
   private boolean propertiesSet;
   private PluginType targetPlugin;
   private boolean missingSeData;
   private boolean fileValid;
   /**
    * changed is set by mergeFrom and setChanged, while modified is set only by clearDefaults and
    * the activated and default setters and is reset by consumeModified.
    */
   private boolean changed;
   private boolean activated;
   private boolean globalDefault;
   private boolean projectDefault;
   private boolean modified;
   /**
    * Zero means no local id has been assigned; getDisplayId then falls back to hash.
    */
   private long localId;
   /**
    * Empty until refreshHash runs or fromJson supplies a value.
    */
   private String hash;
   /**
    * The encoded ids are filled by the converters that set the matching identifier and stay empty
    * otherwise.
    */
   private String encodedFileId;
   private String encodedDefinitionId;

   public SdkFile() {
      this.fileStatus = FileState.unknown;
      this.fileIdentifier = null;
      this.fileDefinitionIdentifier = null;
      this.metadataVersion = 0L;
      this.properties = new ArrayList<>();
      this.propertiesSet = false;
      this.targetPlugin = PluginType.unknown;
      this.missingSeData = false;
      this.fileValid = false;
      this.changed = false;
      this.activated = false;
      this.globalDefault = false;
      this.projectDefault = false;
      this.modified = false;
      this.localId = 0L;
      this.hash = "";
      this.encodedFileId = "";
      this.encodedDefinitionId = "";
   }

   /**
    * Compares only the file identifier and the definition identifier, treating two nulls as equal;
    * state, properties and flags are ignored.
    */
   public boolean equals(Object o) {
      if(this == o) {
         return true;
      } else if(o != null && SdkFile.class == o.getClass()) {
         SdkFile sdkFile = (SdkFile)o;
         if(this.fileIdentifier != null) {
            if(!this.fileIdentifier.equals(sdkFile.fileIdentifier)) {
               return false;
            }
         } else if(sdkFile.fileIdentifier != null) {
            return false;
         }

         return this.fileDefinitionIdentifier != null?this.fileDefinitionIdentifier.equals(sdkFile.fileDefinitionIdentifier):sdkFile.fileDefinitionIdentifier == null;
      } else {
         return false;
      }
   }

   public FileState getFileStatus() {
      return this.fileStatus;
   }

   public FileIdentifier getFileIdentifier() {
      return this.fileIdentifier;
   }

   public boolean hasFileIdentifier() {
      return this.fileIdentifier != null;
   }

   public String getEncodedFileId() {
      return this.encodedFileId;
   }

   public int hashCode() {
      byte result = 0;
      // Combines the two identifier hashes in the same way equals compares them, with a null
      // identifier counting as zero; with both null the result is 31 * 12989 = 402659.
      int fileIdentifierPart = 31 * (12989 + (this.fileIdentifier != null?this.fileIdentifier.hashCode():0));
      int definitionPart;
      if(this.fileDefinitionIdentifier != null) {
         definitionPart = this.fileDefinitionIdentifier.hashCode();
      } else {
         definitionPart = result;
      }

      return fileIdentifierPart + definitionPart;
   }

   public String getHash() {
      return this.hash;
   }

   /**
    * Prefers the file identifier's hash and otherwise uses the definition identifier, so at least
    * one of the two must be set before calling.
    */
   public void refreshHash() {
      if(this.fileIdentifier != null) {
         this.hash = this.fileIdentifier.getHash();
      } else {
         this.hash = this.fileDefinitionIdentifier.getHash();
      }

   }

   public long getMetadataVersion() {
      return this.metadataVersion;
   }

   public FileDefinitionIdentifier getFileDefinitionIdentifier() {
      return this.fileDefinitionIdentifier;
   }

   public String getEncodedDefinitionId() {
      return this.encodedDefinitionId;
   }

   public long getProjectId() {
      // Same preference as refreshHash: the file identifier wins, and the definition identifier
      // must be set when it is absent.
      return this.fileIdentifier != null?this.fileIdentifier.getProjectId():this.fileDefinitionIdentifier.getProjectId();
   }

   public List<FileProperty> getProperties() {
      return this.properties;
   }

   public boolean hasProperties() {
      return this.propertiesSet;
   }

   public boolean isMissingSeData() {
      return this.missingSeData;
   }

   public PluginType getTargetPlugin() {
      return this.targetPlugin;
   }

   public boolean isActivated() {
      return this.activated;
   }

   public boolean isChanged() {
      return this.changed;
   }

   public boolean isGlobalDefault() {
      return this.globalDefault;
   }

   public boolean isProjectDefault() {
      return this.projectDefault;
   }

   public String getDisplayId() {
      // Shows the local id when one is assigned, e.g. 42 gives "42"; with local id 0 the stored
      // hash is returned.
      return this.localId == 0L?this.hash:Long.toString(this.localId);
   }

   public String toString() {
      if(this.fileIdentifier != null) {
         return "SDK File with id  " + this.fileIdentifier + " and state " + this.fileStatus;
      } else {
         String definitionId = "Unknown";
         if(this.fileDefinitionIdentifier != null) {
            definitionId = this.fileDefinitionIdentifier.toString();
         }

         return "SDK File with id  " + definitionId + " and state " + this.fileStatus;
      }
   }

   private void markModified() {
      this.modified = true;
   }

   /**
    * Read-and-reset: the first call after a change returns true, and further calls return false
    * until another flag change marks the file again.
    */
   public boolean consumeModified() {
      if(this.modified) {
         this.modified = false;
         return true;
      } else {
         return false;
      }
   }

   public boolean isFileValid() {
      return this.fileValid;
   }

   /**
    * Marks the file modified only when a default flag actually goes from true to false.
    */
   public void clearDefaults() {
      if(this.isProjectDefault()) {
         this.projectDefault = false;
         this.markModified();
      }

      if(this.isGlobalDefault()) {
         this.globalDefault = false;
         this.markModified();
      }

   }

   public long getLocalId() {
      return this.localId;
   }

   /**
    * Unlike the activated and default setters, setLocalId, setMissingSeData and setChanged do not
    * mark the file modified.
    */
   public void setLocalId(long localId) {
      this.localId = localId;
   }

   public void setMissingSeData(boolean missingSeData) {
      this.missingSeData = missingSeData;
   }

   public void setChanged(boolean changed) {
      this.changed = changed;
   }

   public void setActivated(boolean activated) {
      // Assigning the current value is a no-op, so consumeModified only reports real transitions.
      if(activated != this.activated) {
         this.activated = activated;
         this.markModified();
      }

   }

   public void setGlobalDefault(boolean globalDefault) {
      if(globalDefault != this.globalDefault) {
         this.globalDefault = globalDefault;
         this.markModified();
      }

   }

   public void setProjectDefault(boolean projectDefault) {
      if(projectDefault != this.projectDefault) {
         this.projectDefault = projectDefault;
         this.markModified();
      }

   }

   /**
    * Overwrites this instance with the other one's state, metadata version and target plugin,
    * takes over each identifier only when the other one has it set, and applies the other one's
    * properties one by one. Local flags such as activated, the defaults, missingSeData, fileValid,
    * localId and hash are left as they are.
    */
   public void mergeFrom(SdkFile other) throws SdkFileException {
      // Reset first so changed reflects only this merge, not an earlier one.
      this.changed = false;
      if(this.fileStatus != other.getFileStatus()) {
         this.fileStatus = other.getFileStatus();
         this.changed = true;
      }

      // equals is called on the other's identifier, so a null local identifier simply counts as
      // different and gets replaced.
      if(other.getFileIdentifier() != null && !other.getFileIdentifier().equals(this.fileIdentifier)) {
         this.fileIdentifier = other.getFileIdentifier();
         this.changed = true;
      }

      if(other.getFileDefinitionIdentifier() != null && !other.getFileDefinitionIdentifier().equals(this.fileDefinitionIdentifier)) {
         this.fileDefinitionIdentifier = other.getFileDefinitionIdentifier();
         this.changed = true;
      }

      if(this.metadataVersion != other.getMetadataVersion()) {
         this.metadataVersion = other.getMetadataVersion();
         this.changed = true;
      }

      // other.hasProperties() must be true, so a source that carried no metadata never removes
      // local properties.
      if(other.getProperties() != null && other.hasProperties()) {
         Iterator<FileProperty> iterator = other.getProperties().iterator();

         while(iterator.hasNext()) {
            FileProperty property = iterator.next();
            // Properties with an unknown value type are skipped entirely, leaving any existing
            // property with the same key or name in place.
            if(property.getValue().getType() != ValueType.unknownValue) {
               FileProperty existing = this.findProperty(property);
               // an empty value removes the property
               if(property.getValue().getType() == ValueType.emptyValue) {
                  if(existing != null) {
                     this.properties.remove(existing);
                     this.changed = true;
                  }
               } else {
                  // A replacement is removed and appended at the end, so list order changes, and
                  // changed is set even when the new value equals the old one.
                  if(existing != null) {
                     this.properties.remove(existing);
                  }

                  this.properties.add(property);
                  this.propertiesSet = true;
                  this.changed = true;
               }
            }
         }
      }

      if(this.targetPlugin != other.getTargetPlugin()) {
         this.targetPlugin = other.getTargetPlugin();
         this.changed = true;
      }

   }

   /**
    * Any exception raised inside, including the SdkFileException for missing identifiers, is
    * caught at the end and rethrown as FILE_INVALID "File not valid" with the original as cause.
    */
   public static SdkFile fromFileUpdate(FileUpdate update) throws SdkFileException {
      try {
         SdkFile file = new SdkFile();
         file.storageVersion = 3;
         file.fileVersion = 0;
         file.fileType = 0;
         file.rfu0 = 0;
         file.rfu1 = 0;
         file.rfu2 = 0;
         file.rfu3 = 0;
         FileInfo info = update.getFileInfo();
         FileInfoStatus status = update.getFileInfo().getFileState();
         // File info states map one-to-one onto FileState; any other value yields unknown rather
         // than an error.
         switch(status) {
         case deployed:
            file.fileStatus = FileState.deployed;
            break;
         case available:
            file.fileStatus = FileState.available;
            break;
         case removed:
            file.fileStatus = FileState.removed;
            break;
         case deployInProgress:
            file.fileStatus = FileState.deploy_in_progress;
            break;
         case removeInProgress:
            file.fileStatus = FileState.remove_in_progress;
            break;
         case rejected:
            file.fileStatus = FileState.rejected;
            break;
         case requestAdd:
            file.fileStatus = FileState.request_add;
            break;
         case requestRemove:
            file.fileStatus = FileState.request_remove;
            break;
         default:
            file.fileStatus = FileState.unknown;
         }

         // A file name takes precedence and the definition id is used only when no file name is
         // present, so exactly one identifier and its encoded id get set.
         if(info.getFileName() != null) {
            file.fileIdentifier = new FileIdentifier(info.getFileName().getNamespace(), info.getFileName().getName());
            file.encodedFileId = file.fileIdentifier.getEncodedId();
         } else {
            if(info.getFileDefinitionId() == null) {
               OperationResult error = ErrorFactory.create(ResultCode.FILE_INVALID, "File Identifier and File Definition Identifier not set");
               throw new SdkFileException(error);
            }

            file.fileDefinitionIdentifier = new FileDefinitionIdentifier(info.getFileDefinitionId().getProjectId(), info.getFileDefinitionId().getFileDefinitionName());
            file.encodedDefinitionId = file.fileDefinitionIdentifier.getEncodedId();
         }

         file.metadataVersion = info.getMetadataVersion();
         // A null metadata list leaves the properties empty and propertiesSet false; a present
         // list without metadata explicitly clears them.
         if(update.getMetadata() != null) {
            if(update.hasMetadata()) {
               file.propertiesSet = true;
               Iterator propertyIterator = update.getMetadata().iterator();

               while(propertyIterator.hasNext()) {
                  MetadataItem metadataEntry = (MetadataItem)propertyIterator.next();
                  // Properties that are not usable are dropped; fromMetadataItem is called twice,
                  // so the added object is a fresh conversion.
                  if(FileProperty.fromMetadataItem(metadataEntry).isUsable()) {
                     file.properties.add(FileProperty.fromMetadataItem(metadataEntry));
                  }
               }
            } else {
               file.propertiesSet = false;
               file.properties.clear();
            }
         }

         // Only PL1 is recognized; every other target plugin becomes unknown.
         if(update.getTargetPlugin() == TargetPlugin.PL1) {
            file.targetPlugin = PluginType.PL1;
         } else {
            file.targetPlugin = PluginType.unknown;
         }

         file.missingSeData = false;
         // fileValid is set to true directly only by the two converters; fromJson restores
         // whatever value was stored.
         file.fileValid = true;
         return file;
      } catch (Exception e) {
         OperationResult error = ErrorFactory.create(ResultCode.FILE_INVALID, "File not valid", e);
         throw new SdkFileException(error);
      }
   }

   /**
    * Converts a wallet application without a parent; any exception inside, including those from
    * valueOf and the number parsing, ends as FILE_CONVERSION_ERROR "Can not convert file" with the
    * original as cause.
    */
   public static SdkFile fromWalletApplication(WalletApplication application) throws SdkFileException {
      try {
         if(application.getParentId() != null && !application.getParentId().isEmpty()) {
            OperationResult error = ErrorFactory.create(ResultCode.FILE_CONVERSION_ERROR, "Can not convert media definition");
            throw new SdkFileException(error);
         } else {
            SdkFile file = new SdkFile();
            file.storageVersion = 3;
            file.fileVersion = 0;
            file.fileType = 0;
            file.rfu0 = 0;
            file.rfu1 = 0;
            file.rfu2 = 0;
            file.rfu3 = 0;
            // AppStatus.valueOf throws IllegalArgumentException for a status string that names no
            // constant, which aborts the conversion through the outer catch.
            switch(AppStatus.valueOf(application.getAppStatus())) {
            case AVAILABLE:
               file.fileStatus = FileState.available;
               break;
            case DEPLOYED:
               file.fileStatus = FileState.deployed;
               break;
            case DEPLOY_IN_PROGRESS:
               file.fileStatus = FileState.deploy_in_progress;
               break;
            case REJECTED:
               file.fileStatus = FileState.rejected;
               break;
            case REMOVED:
               file.fileStatus = FileState.removed;
               break;
            case REMOVE_IN_PROGRESS:
               file.fileStatus = FileState.remove_in_progress;
               break;
            case REQUEST_ADD:
               file.fileStatus = FileState.request_add;
               break;
            case REQUEST_REMOVE:
               file.fileStatus = FileState.request_remove;
               break;
            default:
               file.fileStatus = FileState.unknown;
            }

            // the wallet app id consists of three '#'-separated parts, the last one is the project id
            String[] walletAppIdParts = application.getWalletAppId().split("#");
            // split drops trailing empty strings, so "acme#app7#" yields two parts and is
            // rejected, while "acme#app7#1024" gives customer "acme" and project id 1024.
            if(walletAppIdParts.length != 3) {
               OperationResult error = ErrorFactory.create(ResultCode.FILE_CONVERSION_ERROR, "Customer app id and not found");
               throw new SdkFileException(error);
            }

            String customer = walletAppIdParts[0];
            String customerApplicationId = walletAppIdParts[1];
            String projectIdString = walletAppIdParts[2];
            // The qualifier fills bytes 8 to 11 of the file id and plays no part in a definition
            // identifier.
            int qualifier = application.getQualifier();
            long projectId = Long.parseLong(projectIdString);
            // Only a deployed application gets a concrete file identifier; every other state
            // produces a definition identifier named after the customer part.
            if(file.getFileStatus() == FileState.deployed) {
               // file id: up to 8 customer bytes (zero padded) followed by 4 qualifier bytes
               byte[] fileId = new byte[12];
               Arrays.fill(fileId, (byte)0);
               byte[] customerBytes = customer.getBytes(Charset.defaultCharset());
               byte[] qualifierBytes = ErrorFactory.intToBytes(qualifier);
               // For customer "acme" bytes 0 to 3 hold its characters in the platform default
               // charset, bytes 4 to 7 stay zero and bytes 8 to 11 hold the qualifier; a longer
               // customer is cut after eight bytes.
               System.arraycopy(customerBytes, 0, fileId, 0, customerBytes.length < 8?customerBytes.length:8);
               System.arraycopy(qualifierBytes, 0, fileId, 8, 4);
               file.fileIdentifier = new FileIdentifier(projectId, fileId);
               file.encodedFileId = file.fileIdentifier.getEncodedId();
            } else {
               file.fileDefinitionIdentifier = new FileDefinitionIdentifier(projectId, customer);
               file.encodedDefinitionId = file.fileDefinitionIdentifier.getEncodedId();
            }

            // The metadata version arrives as a string; a non-numeric value throws
            // NumberFormatException and fails the conversion.
            file.metadataVersion = Integer.parseInt(application.getMetadataVersion());
            WalletMetadata metadata = application.getMetadata();
            String name = metadata.getName();
            // Missing name, icon and description become empty strings so the three properties are
            // always present.
            if(name == null) {
               name = "";
            }

            FileProperty property = new FileProperty(PropertyKey.displayName, new PropertyValue(name, ValueType.stringValue));
            file.properties.add(property);
            String icon = metadata.getIcon();
            if(icon == null) {
               icon = "";
            }

            property = new FileProperty(PropertyKey.icon, new PropertyValue(icon, ValueType.base64Value));
            file.properties.add(property);
            String description = metadata.getDescription();
            if(description == null) {
               description = "";
            }

            property = new FileProperty(PropertyKey.description, new PropertyValue(description, ValueType.stringValue));
            file.properties.add(property);
            file.propertiesSet = true;
            // These three properties are added with fixed values, vcp 0, BLE enabled 1 and HCE
            // enabled 0, whatever the application says.
            property = new FileProperty(PropertyKey.vcp, new PropertyValue(0L, ValueType.longValue));
            file.properties.add(property);
            property = new FileProperty(PropertyKey.rfInterfaceBleEnabled, new PropertyValue(1L, ValueType.longValue));
            file.properties.add(property);
            property = new FileProperty(PropertyKey.rfInterfaceHceEnabled, new PropertyValue(0L, ValueType.longValue));
            file.properties.add(property);
            Map<String, Object> customParameters = application.getMetadata().getCustomParameters();
            if(customParameters == null) {
               customParameters = new HashMap<>();
            }

            if(!customParameters.isEmpty()) {
               Iterator<Map.Entry<String, Object>> entryIterator = customParameters.entrySet().iterator();

               // only integer and string parameters are taken over
               while(entryIterator.hasNext()) {
                  Map.Entry<String, Object> entry = entryIterator.next();

                  try {
                     PropertyValue propertyValue = null;
                     Object value = entry.getValue();
                     // Integer values become long properties and strings become string properties;
                     // a Long, Boolean or nested value is skipped, and an entry whose conversion
                     // throws is dropped without stopping the loop.
                     if(value instanceof Integer) {
                        propertyValue = new PropertyValue(((Integer)value).intValue(), ValueType.longValue);
                     } else if(value instanceof String) {
                        propertyValue = new PropertyValue((String)value, ValueType.stringValue);
                     } else {
                        continue;
                     }

                     FileProperty customProperty = new FileProperty(entry.getKey(), propertyValue);
                     file.properties.add(customProperty);
                  } catch (Exception ignored) {
                  }
               }
            }

            // The target plugin is always PL1 for wallet applications.
            file.targetPlugin = PluginType.PL1;
            file.missingSeData = false;
            file.fileValid = true;
            return file;
         }
      } catch (Exception e) {
         OperationResult error = ErrorFactory.create(ResultCode.FILE_CONVERSION_ERROR, "Can not convert file", e);
         throw new SdkFileException(error);
      }
   }

   /**
    * Writes the storage fields, state, whichever identifiers are set, metadata version, properties
    * and three flags; localId, hash, the encoded ids, changed, modified, activated and the default
    * flags are not written. fromJson rebuilds the encoded ids and takes localId and hash as
    * arguments.
    */
   public static JSONObject toJson(SdkFile sdkFile) throws JSONException {
      JSONObject result = new JSONObject();
      result.put(storageVersionKey, sdkFile.storageVersion);
      result.put(fileTypeKey, sdkFile.fileType);
      result.put(fileVersionKey, sdkFile.fileVersion);
      result.put(rfu0Key, sdkFile.rfu0);
      result.put(rfu1Key, sdkFile.rfu1);
      result.put(rfu2Key, sdkFile.rfu2);
      result.put(rfu3Key, sdkFile.rfu3);
      // The enums are stored as objects and fromJson reads them back with getString and valueOf,
      // so their string form has to match the constant name.
      result.put(fileStatusKey, sdkFile.fileStatus);
      if(sdkFile.fileIdentifier != null) {
         result.put(fileIdKey, FileIdentifier.toJson(sdkFile.fileIdentifier));
      }

      if(sdkFile.fileDefinitionIdentifier != null) {
         result.put(fileDefinitionIdKey, FileDefinitionIdentifier.toJson(sdkFile.fileDefinitionIdentifier));
      }

      result.put(metadataVersionKey, sdkFile.metadataVersion);
      JSONArray jProperties;
      // Properties are written under metadata.meta only when the list is non-empty and
      // propertiesSet is true; otherwise the metadata key is absent and fromJson restores an empty
      // list with propertiesSet false.
      if(!sdkFile.properties.isEmpty()) {
         JSONObject jMetadata = new JSONObject();
         jProperties = null;
         if(sdkFile.propertiesSet) {
            jProperties = new JSONArray();
            Iterator<FileProperty> iterator = sdkFile.properties.iterator();

            while(iterator.hasNext()) {
               FileProperty property = iterator.next();
               jProperties.put(FileProperty.toJson(property));
            }

            result.put(metadataKey, jMetadata);
         }

         jMetadata.put(metaKey, jProperties);
      }

      result.put(targetPluginKey, sdkFile.targetPlugin);
      result.put(missingSeDataKey, sdkFile.missingSeData);
      result.put(fileValidKey, sdkFile.fileValid);
      return result;
   }

   /**
    * Every scalar key is required, since getInt, getString, getLong and getBoolean throw
    * JSONException when it is missing, and valueOf rejects an unknown state or plugin name.
    */
   public static SdkFile fromJson(long localId, String hash, JSONObject json) throws JSONException {
      SdkFile result = new SdkFile();
      result.localId = localId;
      result.hash = hash;
      result.storageVersion = json.getInt(storageVersionKey);
      result.fileStatus = FileState.valueOf(json.getString(fileStatusKey));
      result.fileType = json.getInt(fileTypeKey);
      result.fileVersion = json.getInt(fileVersionKey);
      result.rfu0 = json.getInt(rfu0Key);
      result.rfu1 = json.getInt(rfu1Key);
      result.rfu2 = json.getInt(rfu2Key);
      result.rfu3 = json.getInt(rfu3Key);
      // A stored file identifier wins over a definition identifier, mirroring the converters;
      // having neither is an error.
      if(json.has(fileIdKey)) {
         result.fileIdentifier = FileIdentifier.fromJson(json.getJSONObject(fileIdKey));
         result.encodedFileId = result.fileIdentifier.getEncodedId();
      } else {
         if(!json.has(fileDefinitionIdKey)) {
            throw new JSONException("No FileIdentifier or FileDefinitionIdentifier found");
         }

         result.fileDefinitionIdentifier = FileDefinitionIdentifier.fromJson(json.getJSONObject(fileDefinitionIdKey));
         result.encodedDefinitionId = result.fileDefinitionIdentifier.getEncodedId();
      }

      result.metadataVersion = json.getLong(metadataVersionKey);
      if(json.has(metadataKey)) {
         JSONObject jProperties = json.getJSONObject(metadataKey);
         JSONArray properties = jProperties.getJSONArray(metaKey);

         for(int i = 0; i < properties.length(); ++i) {
            // propertiesSet turns true only when the array has at least one entry, so an empty
            // meta array reads back as unset.
            result.propertiesSet = true;
            result.properties.add(FileProperty.fromJson(properties.getJSONObject(i)));
         }
      }

      result.targetPlugin = PluginType.valueOf(json.getString(targetPluginKey));
      result.missingSeData = json.getBoolean(missingSeDataKey);
      result.fileValid = json.getBoolean(fileValidKey);
      return result;
   }

   /**
    * Returns the first property matching the candidate by key, when both have a key, or by name,
    * when both have a name; null when nothing matches.
    */
   private FileProperty findProperty(FileProperty candidate) {
      FileProperty result = null;
      Iterator<FileProperty> iterator = this.properties.iterator();

      while(iterator.hasNext()) {
         FileProperty property = iterator.next();
         if(property.hasKey() && candidate.hasKey() && property.getKey().equals(candidate.getKey()) || property.hasName() && candidate.hasName() && property.getName().equals(candidate.getName())) {
            result = property;
            break;
         }
      }

      return result;
   }

   /**
    * Copies only state, identifier, metadata version and missingSeData into a FileInfo; properties
    * and target plugin are not transferred.
    */
   public static FileInfo toRecord(SdkFile sdkFile) throws SdkFileException {
      FileInfo result = new FileInfo();

      try {
         FileInfoStatus status;
         // The reverse of the mapping in fromFileUpdate; unknown has no FileInfoStatus counterpart
         // and raises FILE_INVALID, which the outer catch then rewraps as GENERAL_ERROR.
         switch(sdkFile.getFileStatus()) {
         case available:
            status = FileInfoStatus.available;
            break;
         case deployed:
            status = FileInfoStatus.deployed;
            break;
         case deploy_in_progress:
            status = FileInfoStatus.deployInProgress;
            break;
         case rejected:
            status = FileInfoStatus.rejected;
            break;
         case removed:
            status = FileInfoStatus.removed;
            break;
         case remove_in_progress:
            status = FileInfoStatus.removeInProgress;
            break;
         case request_add:
            status = FileInfoStatus.requestAdd;
            break;
         case request_remove:
            status = FileInfoStatus.requestRemove;
            break;
         default:
            OperationResult error = ErrorFactory.create(ResultCode.FILE_INVALID, "File state is unknown");
            throw new SdkFileException(error);
         }

         result.setFileState(status);
         // As elsewhere the file identifier takes precedence, and a file with neither identifier
         // is rejected.
         if(sdkFile.fileIdentifier != null) {
            result.setFileName(new FileName(sdkFile.getFileIdentifier().getProjectId(), sdkFile.getFileIdentifier().getFileId()));
         } else {
            if(sdkFile.fileDefinitionIdentifier == null) {
               OperationResult error = ErrorFactory.create(ResultCode.FILE_INVALID, "File state is unknown");
               throw new SdkFileException(error);
            }

            result.setFileDefinitionId(new FileDefinitionId(sdkFile.getFileDefinitionIdentifier().getProjectId(), sdkFile.getFileDefinitionIdentifier().getFileDefinitionName()));
         }

         result.setMetadataVersion(sdkFile.getMetadataVersion());
         result.setMissingSeData(sdkFile.isMissingSeData());
         return result;
      } catch (Exception e) {
         OperationResult error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error", e);
         throw new SdkFileException(error);
      }
   }
}
