/*
 * Holds one batch of position logs: sender, map, SDK version, device details, a UTC timestamp and
 * a growing list of positions, all serialized by LoganSquare.
 */
package com.elderex.indoorlocation.implementation.log.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.indoorlocation.ElderexIndoorLocationSDK;
import com.elderex.indoorlocation.logger.DeviceInfo;
import com.elderex.indoorlocation.logger.PositionLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@JsonObject
public class LogItem {

    public static final String TIMEZONE = "UTC";
    public static final java.text.SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    @JsonField
    public String user_uuid;
    @JsonField
    public String app_namespace;
    @JsonField
    public String il_sdk_ver;
    @JsonField
    public DeviceInfo device_info; // -> DeviceInfo
    @JsonField
    public String map_uuid;
    @JsonField
    public List<PositionLog> position_history; // -> PositionLog
    @JsonField
    public String timestamp;

    public LogItem() {

    }

    /**
     * Records the SDK version as "version (code)", the device details from the logger package's
     * DeviceInfo, the creation time, and an empty position list.
     */
    public LogItem(String appNamespace, String userUuid, String mapUuid) {
        this.app_namespace = appNamespace;
        this.user_uuid = userUuid;
        this.il_sdk_ver = ElderexIndoorLocationSDK.getVersion() + " (" + ElderexIndoorLocationSDK.getVersionCode() + ")";
        this.device_info = new DeviceInfo();
        this.map_uuid = mapUuid;
        // The zone is set on the shared formatter each time this constructor runs, so the literal
        // Z in the pattern matches the UTC time that is written.
        LogItem.DATE_FORMAT.setTimeZone(java.util.TimeZone.getTimeZone(LogItem.TIMEZONE));
        this.timestamp = LogItem.DATE_FORMAT.format(new Date());
        this.position_history = new ArrayList<PositionLog>();
    }

    public void addPositionToHistory(PositionLog positionLog) {
        // The list is null after the no-argument constructor, or after parsing where
        // position_history was absent or not an array. In those cases it is created on the first
        // add.
        if (this.position_history == null) {
            this.position_history = new ArrayList<PositionLog>();
        }
        position_history.add(positionLog);
    }

}
