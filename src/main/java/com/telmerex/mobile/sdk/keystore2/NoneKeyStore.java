/*
 * Holds per-id CryptoHelper instances for protection level NONE and runs encrypt and decrypt
 * through them. initialize must come first: it resets the base store, records the key usage and
 * creates an empty key table. storeKey then combines a 16-byte identifier in place with a built-in
 * key block chosen by usage and id, and stores a new CryptoHelper built from the result and the
 * encrypted key under that id. The derive, wrap, read and import operations always throw
 * ChannelException.
 */
package com.telmerex.mobile.sdk.keystore2;

import android.util.SparseArray;

import com.telmerex.mobile.sdk.common.ByteTransfer;
import com.telmerex.mobile.sdk.common.KeyUsage;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.crypto.CryptoHelper;
import com.telmerex.mobile.sdk.securechannel.ChannelException;

public class NoneKeyStore extends ChannelKeyStore {
	// keystore to keep all stored keys
	private SparseArray<CryptoHelper> keys;
	
	// contains the usage of the keystore
	private KeyUsage usage;

	/**
	 * keys stays null until initialize is called.
	 */
	public NoneKeyStore() {
		super.setName("KeyStoreSc1");
	}

	@Override
	public void encrypt(int id, ByteTransfer inout) throws ChannelException {
		try {
			byte[] data=inout.getData();
			byte[] result=keys.get(id).encrypt(data);
			inout.setData(result);
		} catch (Exception e) {
			throw new ChannelException(e);
		}
	}

	@Override
	public void decrypt(int id, ByteTransfer inout) throws ChannelException {
		try {
			byte[] data=inout.getData();
			byte[] result=keys.get(id).decrypt(data);
			inout.setData(result);
		} catch (Exception e) {
			throw new ChannelException(e);
		}
	}

	@Override
	public byte[] deriveKey(int id, byte[] encryptedKey) throws ChannelException {
		// Not available at level NONE; wrapKey, readKey and importKey throw the same way.
		throw new ChannelException("Not Implemented in SC None");
	}

	@Override
	public byte[] generateRandom() throws ChannelException {
		return generateRandom(16);
	}

	@Override
	public void initialize(ProtectionLevel protectionLevel, KeyUsage keyUsage)
			throws ChannelException {

		// The base store is reset before the level is checked, so even a rejected call leaves it
		// reset.
		super.reset();

		if (protectionLevel != ProtectionLevel.NONE) {
			throw new ChannelException("Only SC None is supported");
		}
		this.protectionLevel = protectionLevel;

		try {
			usage=keyUsage;
			// A new empty table replaces any keys stored before.
			keys = new SparseArray<CryptoHelper>(10);
		} catch (Exception e) {
			throw new ChannelException(e);
		}

	}

	@Override
	public byte[] wrapKey(int id, byte[] deliveredKey, byte[] encryptedKey)
			throws ChannelException {
		throw new ChannelException("Not Implemented in SC None");
	}

	@Override
	protected byte[] readKey(int id) throws ChannelException {
		throw new ChannelException("Not Implemented in SC None");
	}

	// xor a 16 bytes data block in place with keyB
	private byte[] xorBlockWithKeyB(byte[] data, byte[] keyB) {
		// both data must have same length
		if (data.length != keyB.length) {
			// On a length mismatch, data is left unchanged and an empty array is returned.
			return new byte[0];
		}

		// both 16 bytes for aes
		if (data.length != 16) {
			return new byte[0];
		}

		// do the inplace xor of the payload data
		data[13] = (byte) (data[13] ^ keyB[6]);
		// Only a fixed set of positions change, some of them more than once, and the caller's
		// array is modified and returned as it is.
		data[7] = (byte) (data[7] ^ keyB[11]);
		data[10] = (byte) (data[10] ^ keyB[9]);
		data[6] = (byte) (data[6] ^ keyB[7]);
		data[4] = (byte) (data[4] ^ keyB[9]);
		data[14] = (byte) (data[14] ^ keyB[5]);
		data[11] = (byte) (data[11] ^ keyB[14]);
		data[15] = (byte) (data[15] ^ keyB[10]);
		data[2] = (byte) (data[2] ^ keyB[15]);
		data[9] = (byte) (data[9] ^ keyB[0]);

		data[9] = (byte) (data[9] ^ keyB[4]);
		data[4] = (byte) (data[4] ^ keyB[2]);
		data[14] = (byte) (data[14] ^ keyB[1]);
		data[14] = (byte) (data[14] ^ keyB[11]);
		data[14] = (byte) (data[14] ^ keyB[5]);
		data[10] = (byte) (data[10] ^ keyB[5]);

		// return the modified data
		return data;
	}

	// xor a 16 bytes data block in place with keyA
	private byte[] xorBlockWithKeyA(byte[] data, byte[] keyA) {
		// both data must have same length
		if (data.length != keyA.length) {
			// On a length mismatch, or a block that is not 16 bytes, data is left unchanged and an
			// empty array is returned.
			return new byte[0];
		}

		// both 16 bytes for aes
		if (data.length != 16) {
			return new byte[0];
		}

		// do the inplace xor of the payload data
		data[11] = (byte) (data[11] ^ keyA[11]);
		data[3] = (byte) (data[3] ^ keyA[3]);
		data[14] = (byte) (data[14] ^ keyA[4]);
		data[4] = (byte) (data[4] ^ keyA[5]);
		data[2] = (byte) (data[2] ^ keyA[6]);
		data[0] = (byte) (data[0] ^ keyA[7]);
		data[8] = (byte) (data[8] ^ keyA[12]);
		data[0] = (byte) (data[0] ^ keyA[0]);
		data[1] = (byte) (data[1] ^ keyA[1]);

		data[15] = (byte) (data[15] ^ keyA[2]);
		data[13] = (byte) (data[13] ^ keyA[13]);
		data[3] = (byte) (data[3] ^ keyA[14]);
		data[2] = (byte) (data[2] ^ keyA[15]);
		data[9] = (byte) (data[9] ^ keyA[9]);
		data[8] = (byte) (data[8] ^ keyA[8]);
		data[10] = (byte) (data[10] ^ keyA[10]);

		// return the modified data
		return data;
	}

	@Override
	public void storeKey(int id, byte[] deliveredKey, byte[] encryptedKey,
			byte[] identifier) throws ChannelException {
		// The identifier array passed in is changed in place. CORE accepts ids 1 to 7 and
		// READER_PLUGIN accepts ids 10 and 11; any other id or usage throws.
		try {
			// select the key material by id
			// xor 16 bytes in payload in place with keyA
			byte[] keyData;
			if (usage == KeyUsage.CORE) {
				switch (id) {
				case 1:
					keyData = xorBlockWithKeyA(identifier, KeyMaterial.coreKey1);
					break;
				case 2:
					keyData = xorBlockWithKeyA(identifier, KeyMaterial.coreKey2);
					break;
				case 3:
					keyData = xorBlockWithKeyA(identifier, KeyMaterial.coreKey3);
					break;
				case 4:
					keyData = xorBlockWithKeyA(identifier, KeyMaterial.coreKey4);
					break;
				case 5:
					keyData = xorBlockWithKeyA(identifier, KeyMaterial.coreKey5);
					break;
				case 6:
					keyData = xorBlockWithKeyA(identifier, KeyMaterial.coreKey6);
					break;
				case 7:
					keyData = xorBlockWithKeyA(identifier, KeyMaterial.coreKey7);
					break;
				default:
					throw new ChannelException("Unknown ID");
				}
			} else if (usage == KeyUsage.READER_PLUGIN) {
				switch(id) {	
				case 10 :
					// xor the 16 bytes in payload in place with keyB
					keyData = xorBlockWithKeyB(identifier, KeyMaterial.readerPluginKey10);
					break;
				case 11 :
					keyData = xorBlockWithKeyB(identifier, KeyMaterial.readerPluginKey11);
					break;
				default:
					throw new ChannelException("Unknown ID");
				}
			}
			else {
				throw new ChannelException("Unknown Keystore Usage");
			}
			// An identifier that is not 16 bytes long arrives here as an empty keyData array.
			CryptoHelper block = new CryptoHelper();
			block.setKeys(encryptedKey, keyData);
			// SparseArray.append replaces the existing entry when the same id is stored again.
			keys.append(id, block);
		} catch (Exception e) {
			// Every failure, including the ChannelExceptions thrown above, is wrapped in a new
			// ChannelException.
			throw new ChannelException(e);
		}
	}

	@Override
	public void importKey(int id, byte[] deliveredKey, byte[] encryptedKey)
			throws ChannelException {
		throw new ChannelException("Not Implemented in SC None");
	}

	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	public boolean isExportable() {
		return false;
	}
}
