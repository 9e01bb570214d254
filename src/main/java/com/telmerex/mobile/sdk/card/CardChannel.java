package com.telmerex.mobile.sdk.card;

import com.telmerex.mobile.sdk.common.ByteTransfer;
import com.telmerex.mobile.sdk.common.KeyUsage;
import com.telmerex.mobile.sdk.common.ProtectionLevel;

/**
 * Every card operation reports failure through CardException. Record and data commands take raw
 * byte arrays whose layout is set by the implementation.
 */
public interface CardChannel {

	/**
	 * Transceives a simple APDU command to the card.
	 *
	 * @param apdu Short APDU to send.
	 * @return Response bytes to APDU.
	 * @throws CardException
	 */
	byte[] transmit( byte[] apdu )throws CardException;

	/**
	 * These state queries throw nothing, so callers can check them before issuing commands.
	 */
	boolean isExportable();

	void encrypt(int keyId, ByteTransfer data) throws CardException;
    void decrypt(int keyId, ByteTransfer data) throws CardException;
	byte[] deriveKey(int keyId, byte[] iv) throws CardException;
	byte[] wrapKey(int keyId, byte[] iv, byte[] key) throws CardException;
	void storeKey(int keyId, byte[] secret, byte[] iv, byte[] key) throws CardException;
	void initialize(ProtectionLevel level, KeyUsage usage) throws CardException;
	byte[] generateRandom() throws CardException;
	boolean isPersistent();

	/**
	 * Get the key store's current protection level.
	 *
	 * @return current ProtectionLevel.
	 */
	ProtectionLevel getProtectionLevel();

	// loads a key that the store holds itself
	void importKey(int keyId, byte[] secret, byte[] iv) throws CardException;


}
