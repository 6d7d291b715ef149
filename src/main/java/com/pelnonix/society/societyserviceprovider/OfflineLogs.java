package com.pelnonix.society.societyserviceprovider;

/**
 * One gate scan that could not be logged at the server: kept in OfflineSQLStore until the
 * "Sync Offline Attendance" tile or OfflineSyncBroadcastReceiver uploads it.
 * The scanners fill it as (qr_code, scan_type, scan_location, scan_result, scan_ts, then three
 * free descriptions such as maid name, card number and alert logs).
 */
public class OfflineLogs {

    String _log_key, _scan_type, _scan_location, _access_status, _timestamp, _description1, _description2, _description3;

    public OfflineLogs() {
    }

    public OfflineLogs(String logKey, String scanType, String scanLocation, String accessStatus, String timestamp,
                       String description1, String description2, String description3) {
        this._log_key = logKey;
        this._scan_type = scanType;
        this._scan_location = scanLocation;
        this._access_status = accessStatus;
        this._timestamp = timestamp;
        this._description1 = description1;
        this._description2 = description2;
        this._description3 = description3;
    }

    public String getLogKey() {
        return _log_key;
    }

    public String getScanType() {
        return _scan_type;
    }

    public String getScanLocation() {
        return _scan_location;
    }

    public String getAccessStatus() {
        return _access_status;
    }

    public String getTimestamp() {
        return _timestamp;
    }

    public String getDescription1() {
        return _description1;
    }

    public String getDescription2() {
        return _description2;
    }

    public String getDescription3() {
        return _description3;
    }
}
