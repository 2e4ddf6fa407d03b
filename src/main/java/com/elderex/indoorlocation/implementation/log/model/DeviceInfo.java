/*
 * Holds device and system details as a LoganSquare JSON object, filled from Android Build
 * constants when it is constructed.
 */
package com.elderex.indoorlocation.implementation.log.model;

import android.os.Build;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.indoorlocation.obfuscated.d$3;

@JsonObject
public class DeviceInfo {

    @JsonField
    public String model;
    @JsonField
    public String system_name;
    @JsonField
    public String system_version;
    @JsonField
    public String system_build_number;
    @JsonField
    public int system_api_id;

    public DeviceInfo() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. With manufacturer "Acme" and model "Acme X1", only the
        // model goes through d$3.a. With model "X1" the result is d$3.a("Acme") followed by " X1".
        if (model.startsWith(manufacturer)) {
            this.model = d$3.a(model);
        } else {
            this.model = d$3.a(manufacturer) + " " + model;
        }

        this.system_name = "Android";
        this.system_version = Build.VERSION.RELEASE;
        this.system_build_number = Build.ID;
        this.system_api_id = Build.VERSION.SDK_INT;
    }

}
