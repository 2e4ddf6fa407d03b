package com.elderex.indoorlocation.implementation.centroid;

import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.implementation.ILBeacon;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The ElderexCentroidPositionCalculator class calculates position based on a weighted centroid method.
 */
public class ElderexCentroidPositionCalculator {
    /**
     * Calculates position of user based on list of beacons used for ranging.
     * The list is sorted by descending weight and each beacon's weight is divided by its rank.
     * @param beacons list of beacons used for ranging
     * @return ElderexPoint weighted centroid of the beacons' positions
     */
    public static synchronized ElderexPoint calculatePosition(List<ILBeacon> beacons) {
        // Sorts the caller's list in place, heaviest weight first.
        Collections.sort(beacons, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Double x1 = ((ILBeacon) o1).weight;
                Double x2 = ((ILBeacon) o2).weight;
                return x2.compareTo(x1);

            }

        });

        Double wX=0.0;
        Double wY=0.0;
        Double wS=0.0;
        int counter=1;
        // The k-th heaviest beacon counts with weight/k. For weights 4, 2 and 1 the factors are 4,
        // 1 and 1/3.
        for(ILBeacon b: beacons){

            double w = b.weight/counter;
            counter++;
            wX+=b.getPosition().x*w;
            wY+=b.getPosition().y*w;
            wS+=w;
        }

        // An empty list gives 0/0, so both coordinates are NaN.
        return new ElderexPoint(wX/wS,wY/wS);

    }
}
