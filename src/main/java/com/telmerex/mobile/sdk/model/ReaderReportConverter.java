/*
 * Converts between the internal reader advertisement and the public found report, in both
 * directions. Only the connectable and sleep modes are mapped, and any other mode returns null.
 * The report keeps the Bluetooth device, so a report handed out to callers can be turned back into
 * an advertisement.
 */
package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.ReaderOperationMode;

public class ReaderReportConverter {

    public static FoundReportData toFoundReport(ReaderAdvertisement advertisement) {
        FoundReportData foundReportData = new FoundReportData();
        ReaderOperationMode convertedMode;
        if (advertisement.getMode().equals(ReaderAdvertisement.AdvertisingMode.CONNECTABLE)) {
            convertedMode = ReaderOperationMode.CONNECTABLE;
        } else if (advertisement.getMode().equals(ReaderAdvertisement.AdvertisingMode.SLEEP)) {
            convertedMode = ReaderOperationMode.SLEEP;
        } else {
            // Any advertising mode other than these two gives null instead of a report, so callers
            // must check the result.
            return null;
        }
        foundReportData.setValues(convertedMode,
                advertisement.getReaderDesignator(),
                advertisement.getRssi(),
                advertisement.getTxPower(),
                advertisement.hasTxPower(),
                advertisement.getTimestamp(),
                advertisement.getReaderUuid(),
                advertisement.getBluetoothDevice()
        );
        return foundReportData;
    }

    public static ReaderAdvertisement toReaderAdvertisement(ReaderFoundReport foundReport) {
        // The cast requires the report to be a FoundReportData built by this converter. Any other
        // ReaderFoundReport implementation throws ClassCastException here.
        FoundReportData foundReportData = (FoundReportData) foundReport;
        ReaderAdvertisement.AdvertisingMode convertedMode;
        if (foundReport.getReaderOperationMode().equals(ReaderOperationMode.CONNECTABLE)) {
            convertedMode = ReaderAdvertisement.AdvertisingMode.CONNECTABLE;
        } else if (foundReport.getReaderOperationMode().equals(ReaderOperationMode.SLEEP)) {
            convertedMode = ReaderAdvertisement.AdvertisingMode.SLEEP;
        } else {
            return null;
        }
        return new ReaderAdvertisement(convertedMode,
                foundReportData.getReaderDesignator(),
                foundReportData.getRssi(),
                foundReportData.getTxPower(),
                foundReportData.getTimestamp(),
                foundReportData.getReaderUuid(),
                foundReportData.getBluetoothDevice()
        );
    }
}
