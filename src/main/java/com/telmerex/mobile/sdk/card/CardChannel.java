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
	boolean isSelected();

	void writeRecord(int i, ByteTransfer mode) throws CardException;
    void eraseRecord(int i, ByteTransfer mode) throws CardException;
	byte[] readRecord(int i, byte[] code) throws CardException;
	byte[] sendSecure(int h, byte[] r, byte[] d) throws CardException;
	void writeData(int i, byte[] hash1, byte[] data, byte[] sign) throws CardException;
	void authenticate(ProtectionLevel level, KeyUsage usage) throws CardException;
	byte[] readData() throws CardException;
	boolean isLocked();

	/**
	 * Get current reader protection level.
	 *
	 * @return current ProtectionLevel.
	 */
	ProtectionLevel getCardInfo();

	// updates a record on the card
	void updateRecord(int h, byte[] bytes, byte[] code) throws CardException;

	byte[] readSerial() throws CardException;


}
