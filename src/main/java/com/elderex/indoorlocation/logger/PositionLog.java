/*
 * One position sample together with its user, map, device and SDK context, serialized to JSON by
 * its LoganSquare mapper. The full constructor stamps the creation time as a UTC ISO-8601 string
 * and builds a fresh DeviceInfo. The empty constructor is what the parser uses, and it leaves
 * every field unset.
 */
package com.elderex.indoorlocation.logger;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.indoorlocation.ElderexIndoorLocationSDK;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@JsonObject
public class PositionLog {

    @JsonField
    public String app_namespace;

    @JsonField
    public String user_uuid;

    @JsonField
    public String user_name;

    @JsonField
    public String il_sdk_ver;

    @JsonField
    public DeviceInfo device_info;

    @JsonField
    public String map_uuid;

    @JsonField
    public String timestamp;

    @JsonField
    public double lat;

    @JsonField
    public double lon;

    @JsonField
    public int origin;

    @JsonField
    public int[] zones;


    public static final String TIMEZONE = "UTC";
    /**
     * A single formatter shared by every instance. Its pattern writes a literal Z, so the text is
     * correct only while the formatter's zone is UTC.
     */
    public static final SimpleDateFormat DATE_FORMAT =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public PositionLog() {

    }

    public PositionLog(String appNamespace, String userId, String userName, String mapId, double lat, double lon, int quality, int[] zones) {
        this.app_namespace = appNamespace;
        this.user_uuid = userId;
        this.user_name = userName;
        // Combines the SDK version name with the version code in parentheses.
        this.il_sdk_ver = ElderexIndoorLocationSDK.getVersion()+" ("+ElderexIndoorLocationSDK.getVersionCode()+")";
        this.device_info = new DeviceInfo();
        this.map_uuid = mapId;
        // Setting the zone before each format call keeps the literal Z accurate. For example,
        // 14:05 local time at UTC+2 is written as 12:05:00Z.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
        this.timestamp = DATE_FORMAT.format(new Date());
        this.lat = lat;
        this.lon = lon;
        this.origin = quality;
        this.zones = zones;
    }

    @Override public String toString() {
        try {
            return LoganSquare.serialize(this);
        } catch (IOException e) {
            return super.toString();
        }
    }
}
