/*
 * A step (timestamp, azimuth, length) with two extra flags, processed and filtered, both starting
 * false.
 */
package com.elderex.indoorlocation.implementation.motion;

import com.elderex.indoorlocation.ElderexStep;

import java.util.Date;

public class BufferedStep extends ElderexStep { 

    public boolean processed = false;
    public boolean filtered = false;
    
    public BufferedStep(Date timestamp, float azimuth, double length){
        super(timestamp, azimuth, length);
    }

}
