/*
 * Supplies the legacy storage layout for the StorageKeys contract: each TableId and DataKey maps
 * to a fixed five-letter name or an integer index, and the record builders wrap raw values,
 * SdkFile objects and WalletData as SimpleRecord, EncodedRecord or PairedRecord. Name and
 * magic-word lookups throw StorageException for keys they do not list, while the index lookups
 * return 10000 instead. The version and magic-word index lookups reuse the per-table numbering of
 * getTableIndex, so a table and its version or magic-word key resolve to the same index. Encoding
 * and decoding leave the transferred bytes as they are.
 */
package com.telmerex.mobile.sdk.storage;

import com.telmerex.mobile.sdk.common.ByteTransfer;
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.core2.ErrorFactory;
import com.telmerex.mobile.sdk.core2.ResultCode;
import com.telmerex.mobile.sdk.file2.WalletData;
import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.serialization.EncodedRecord;
import com.telmerex.mobile.sdk.serialization.PairedRecord;
import com.telmerex.mobile.sdk.serialization.SimpleRecord;

import org.json.JSONObject;

/**
 * Fixed table names, key names and indices of the legacy storage layout.
 */
final class LegacyStorageKeys extends StorageKeys {

	/**
	 * @throws StorageException if the table is not known
	 */
	@Override
	String getTableName(TableId key) throws StorageException {
		/*
			Length 5,
			first and last character distinct.
         */
		switch (key) {
			case TABLE_SDK_CONFIG:
				return "JDRJK";
			case TABLE_REGISTRATION:
				return "LHTEG";
			case TABLE_FILES:
				return "TPBYN";
			case TABLE_BLE_CONFIG:
				return "HVGAO";
			case TABLE_DEVICE_INFO:
				return "RUNWC";
			case TABLE_CERT_DATA:
				return "JPXBG";
			case TABLE_LC_MESSAGES:
				return "OWPAC";
			default:
				break;
		}

		// Reached for any TableId with no case above, so the caller gets a StorageException
		// carrying a GENERAL_ERROR result rather than a null name.
		OperationResult error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "table not found");
		throw new StorageException(error);
	}

	@Override
	int getTableIndex(StorageKeys.TableId key) {
		// The numbering does not follow case order: cert data is 4, ahead of BLE config at 5 and
		// device info at 6. getVersionTableIndex and getMagicWordTableIndex repeat these numbers,
		// so a change here has to be mirrored in both.
		switch (key) {
			case TABLE_SDK_CONFIG:
				return 1;
			case TABLE_REGISTRATION:
				return 2;
			case TABLE_FILES:
				return 3;
			case TABLE_BLE_CONFIG:
				return 5;
			case TABLE_DEVICE_INFO:
				return 6;
			case TABLE_CERT_DATA:
				return 4;
			case TABLE_LC_MESSAGES:
				return 7;
			default:
				break;
		}

		// Unlike getTableName, an unlisted table id does not throw; it falls through to 10000.
		return 10000;
	}

	@Override
	int getDataIndex(DataKey key) throws StorageException {
		OperationResult error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Not implemented in V2.3");
		throw new StorageException(error);
	}

	@Override
	String getKeyName(DataKey key) throws StorageException {
		// Version, magic-word, IV, key and key-version names come in groups of seven, one per
		// table, followed by the single settings and device fields.
		switch (key) {
			case kSdkConfigDataVersion:
				return "CDVHX";
			case kRegistrationDataVersion:
				return "WSMMZ";
			case kFileDataVersion:
				return "TSRIU";
			case kBleConfigDataVersion:
				return "YONUT";
			case kDeviceInfoDataVersion:
				return "ZNWRW";
			case kCertDataVersion:
				return "BOFAJ";
			case kLcMessageDataVersion:
				return "YBTKZ";
			case kSdkConfigDataMagicWord:
				return "TOLYM";
			case kRegistrationDataMagicWord:
				return "NJRLJ";
			case kFileDataMagicWord:
				return "VVZMW";
			case kBleConfigDataMagicWord:
				return "YMKXY";
			case kDeviceInfoDataMagicWord:
				return "QTJQP";
			case kCertDataMagicWord:
				return "TYVEI";
			case kLcMessageDataMagicWord:
				return "ZXTAF";
			case kSdkConfigDataIv:
				return "VZZGG";
			case kRegistrationDataIv:
				return "GBDEJ";
			case kFileDataIv:
				return "GNMUQ";
			case kBleConfigDataIv:
				return "YBHEY";
			case kDeviceInfoDataIv:
				return "OMXXQ";
			case kCertDataIv:
				return "XLMUM";
			case kLcMessageDataIv:
				return "NJSGS";
			case kSdkConfigDataKey:
				return "FNCXI";
			case kRegistrationDataKey:
				return "LDDAB";
			case kFileDataKey:
				return "HLZGL";
			case kBleConfigDataKey:
				return "SSCVY";
			case kDeviceInfoDataKey:
				return "EATIO";
			case kCertDataKey:
				return "FILCM";
			case kLcMessageDataKey:
				return "MVPPR";
			case kSdkConfigDataKeyVersion:
				return "FSKSV";
			case kRegistrationDataKeyVersion:
				return "FFHBZ";
			case kFileDataKeyVersion:
				return "OYRDM";
			case kBleConfigDataKeyVersion:
				return "DBIYD";
			case kDeviceInfoDataKeyVersion:
				return "YZIRQ";
			case kCertDataKeyVersion:
				return "ZZATF";
			case kLcMessageDataKeyVersion:
				return "ZGUKU";
			case kCurrentSecurityCategory:
				return "FEFLA";
			case kCertProduction:
				return "UZWEW";
			case kCertProduction_Backup_1:
				return "AOSMK";
			case kCertProduction_Backup_2:
				return "FCMCZ";
			case kCertNonProduction:
				return "FIYJZ";
			case kCertNonProduction_Backup_1:
				return "CEASO";
			case kCertNonProduction_Backup_2:
				return "KMQUI";
			case kIsRegistered:
				return "FBOAO";
			case kBleRegistered:
				return "HLSJL";
			case kHceRegistered:
				return "IKOZH";
			case kMobileInstanceId:
				return "UWXTR";
			case kMobileAppId:
				return "TXXGD";
			case kDeviceId:
				return "RZCGT";
			case kBleRole:
				return "FHZOD";
			case kRSSI:
				return "CCWFM";
			case kBlePowerLevel:
				return "CDTRZ";
			case kPhoneVendor:
				return "TQSCU";
			case kPhoneModel:
				return "FPUIB";
			case kOsVersion:
				return "NIAPE";
			case kSdkVersion:
				return "IGSPQ";
			case kPushType:
				return "QBQDJ";
			case kPushToken:
				return "HUEJX";
			case kBleSupported:
				return "UEJZW";
			case kHceSupported:
				return "XXAHE";
			case kOsType:
				return "LXQNF";
			case kDeviceInfoSecurityCategory:
				return "TQMPA";
			default:
				break;
		}

		// Any DataKey without a case above ends here as a GENERAL_ERROR, which createRecord passes
		// on to its caller.
		OperationResult error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "error");
		throw new StorageException(error);
	}

	@Override
	int getVersionTableIndex(DataKey key) {
		// Example: kCertDataVersion gives 4, the same index getTableIndex gives TABLE_CERT_DATA;
		// every key that is not a version key gets 10000.
		switch (key) {
			case kSdkConfigDataVersion:
				return 1;
			case kRegistrationDataVersion:
				return 2;
			case kFileDataVersion:
				return 3;
			case kBleConfigDataVersion:
				return 5;
			case kDeviceInfoDataVersion:
				return 6;
			case kCertDataVersion:
				return 4;
			case kLcMessageDataVersion:
				return 7;
			default:
				break;
		}

		return 10000;
	}

	@Override
	int getMagicWordTableIndex(DataKey key) {
		// Same numbering as getTableIndex, e.g. kBleConfigDataMagicWord gives 5 like
		// TABLE_BLE_CONFIG; keys that are not magic-word keys get 10000.
		switch (key) {
			case kSdkConfigDataMagicWord:
				return 1;
			case kRegistrationDataMagicWord:
				return 2;
			case kFileDataMagicWord:
				return 3;
			case kBleConfigDataMagicWord:
				return 5;
			case kDeviceInfoDataMagicWord:
				return 6;
			case kCertDataMagicWord:
				return 4;
			case kLcMessageDataMagicWord:
				return 7;
			default:
				break;
		}

		return 10000;
	}

	@Override
	String getMagicWord(DataKey key) throws StorageException {
		// The word returned differs from the key's name in getKeyName: kCertDataMagicWord is named
		// "TYVEI" there but yields "IXPZN" here.
		switch (key) {
			case kSdkConfigDataMagicWord:
				return "WMJYL";
			case kRegistrationDataMagicWord:
				return "RYIBO";
			case kFileDataMagicWord:
				return "HHPHM";
			case kBleConfigDataMagicWord:
				return "YNCRK";
			case kDeviceInfoDataMagicWord:
				return "BEXKM";
			case kCertDataMagicWord:
				return "IXPZN";
			case kLcMessageDataMagicWord:
				return "FJEAI";
			default:
				break;
		}

		OperationResult error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "error");
		throw new StorageException(error);
	}

	@Override
	SimpleRecord createRecord(DataKey key, byte[] value) throws StorageException {
		// The record id is the key name, so an unlisted key throws here before any record is
		// built.
		String id = this.getKeyName(key);
		return new SimpleRecord(id, value);
	}

	@Override
	EncodedRecord createFileRecord(SdkFile file) throws StorageException {
		try {
			// The hash is refreshed before serializing and before getHash is read, so the record
			// id matches the file content written into the record.
			file.refreshHash();
			JSONObject jsonData = SdkFile.toJson(file);
			byte[] b = jsonData.toString().getBytes("UTF-8");
			String id = file.getHash();
			return new EncodedRecord(id, b);
		}
		catch (Exception e) {
			// Any failure from hashing, JSON building or UTF-8 encoding is wrapped, with its cause
			// kept, in a StorageException.
			OperationResult error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error", e);
			throw new StorageException(error, e);
		}
	}

	@Override
	PairedRecord createSerializedRecord(WalletData serializer) throws StorageException {
		try {
			JSONObject jsonData = WalletData.toJson(serializer);
			byte[] b = jsonData.toString().getBytes("UTF-8");
			// The length argument is the UTF-8 byte count rather than the string length: a JSON
			// text of nine ASCII characters and one two-byte character gives 11.
			return new PairedRecord(0L, b.length, b, new byte[0]);
		}
		catch (Exception e) {
			OperationResult error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error", e);
			throw new StorageException(error, e);
		}
	}

	@Override
	void encode(ByteTransfer transfer) throws StorageException {
		// data is stored unchanged in this layout
	}

	@Override
	void decode(ByteTransfer transfer) throws StorageException {
		// data is stored unchanged in this layout
	}
}
