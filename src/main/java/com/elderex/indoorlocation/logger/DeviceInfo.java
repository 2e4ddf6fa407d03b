/*
 * Describes the running device for a position log. Every field takes its default at construction
 * from Build or NavigationGraph.getDeviceName, and the generated mapper writes each one under its
 * field name.
 */
package com.elderex.indoorlocation.logger;

import android.os.Build;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.indoorlocation.obfuscated.NavigationGraph;

@JsonObject
public class DeviceInfo {
    @JsonField
    public String model = NavigationGraph.getDeviceName();

    @JsonField
    public String system_name = "Android";

    @JsonField
    public String system_version = Build.VERSION.RELEASE;

    @JsonField
    public String system_build_number = Build.ID;

    @JsonField
    public int system_api_id = Build.VERSION.SDK_INT;
}
