// Stand-in for the Baidu location SDK's Poi: a place near a position, from Android's Geocoder.
package com.baidu.location;

public class Poi {

    private final String id;
    private final String name;
    private final double rank;

    Poi(String id, String name, double rank) {
        this.id = id;
        this.name = name;
        this.rank = rank;
    }

    /**
     * The place's address, which tells places apart.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The place's position in the Geocoder's answer: 0 is the nearest.
     */
    public double getRank() {
        return rank;
    }
}
