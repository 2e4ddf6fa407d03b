/*
 * Read-only user profile: id, free-form properties, tags, height and gender, with gender string
 * constants and a default height of 1.77.
 */
package com.elderex.indoorlocation;

import java.util.Collection;
import java.util.Map;

public interface ElderexUser {

    String GENDER_MALE = "MALE";
    String GENDER_FEMALE = "FEMALE";
    String GENDER_UNKNOWN = "UNKNOWN";

    double DEFAULT_USER_HEIGHT = 1.77d;

    String getId();

    Map<String, String> getProperties();

    Collection<String> getTags();

    double getHeight();

    String getGender();
}
