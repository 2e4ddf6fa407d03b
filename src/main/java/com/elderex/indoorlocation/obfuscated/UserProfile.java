package com.elderex.indoorlocation.obfuscated;

/**
 * The user's gender ("MALE", "FEMALE" or other) and height in metres, used for the step length.
 * A height of 0 means unknown.
 */
public class UserProfile {
    public String gender;
    public double height;
}
