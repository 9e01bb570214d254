package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.ReaderOperationMode;

public class ReaderReportConverter {

    /**
     * Returns null for any mode other than CONNECTABLE or SLEEP, so callers must handle null.
     */
    public static FoundReportData toFoundReport(ReaderAdvertisement credential) {
        FoundReportData foundReportData = new FoundReportData();
        ReaderOperationMode modeConverter;
        if (credential.getMode().equals(ReaderAdvertisement.AdvertisingMode.CONNECTABLE)) {
            modeConverter = ReaderOperationMode.CONNECTABLE;
        } else if (credential.getMode().equals(ReaderAdvertisement.AdvertisingMode.SLEEP)) {
            modeConverter = ReaderOperationMode.SLEEP;
        } else {
            // Rejects modes that have no public equivalent instead of guessing one.
            return null;
        }
        foundReportData.setValues(modeConverter,
                credential.getReaderDesignator(),
                credential.getRssi(),
                credential.getTxPower(),
                credential.hasTxPower(),
                credential.getTimestamp(),
                credential.getReaderUuid(),
                credential.getBluetoothDevice()
        );
        return foundReportData;
    }

    public static ReaderAdvertisement toReaderEvent(ReaderFoundReport foundReport) {
        // This cast throws ClassCastException unless the report was created by toFoundReport.
        FoundReportData foundReportData = (FoundReportData) foundReport;
        ReaderAdvertisement.AdvertisingMode modeConverter;
        if (foundReport.getReaderOperationMode().equals(ReaderOperationMode.CONNECTABLE)) {
            modeConverter = ReaderAdvertisement.AdvertisingMode.CONNECTABLE;
        } else if (foundReport.getReaderOperationMode().equals(ReaderOperationMode.SLEEP)) {
            modeConverter = ReaderAdvertisement.AdvertisingMode.SLEEP;
        } else {
            return null;
        }
        // The tx power presence flag is not passed on, so it is lost in this conversion.
        return new ReaderAdvertisement(modeConverter,
                foundReportData.getReaderDesignator(),
                foundReportData.getRssi(),
                foundReportData.getTxPower(),
                foundReportData.getTimestamp(),
                foundReportData.getReaderUuid(),
                foundReportData.getBluetoothDevice()
        );
    }
}
