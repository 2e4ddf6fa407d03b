package com.elderex.indoorlocation;

/**
 * Configuration used in the attractor mode of operation: the BLE corrective values with the
 * attractor flag set.
 */
public class ModeAttractorConfiguration extends ModeBleCorrectiveConfiguration {

    @Override
    public boolean getAttractorModeFlag() {
        return true;
    }
}
