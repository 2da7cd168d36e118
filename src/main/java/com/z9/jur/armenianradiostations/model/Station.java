/*
 * Plain data holder for one station: display name, icon resource id, rating and url address id.
 * The database helper fills it column by column, and the view holder displays it. The rating works
 * as a favourite flag: the favourites query keeps only 1.0, while the star is drawn full for any
 * nonzero value.
 */
package com.z9.jur.armenianradiostations.model;

public class Station {
    private int iconId;
    private String name;
    private float rating;
    private int urlAddressId;

    public Station(String name, int iconId, float rating, int urlAddressId) {
        this.name = name;
        this.iconId = iconId;
        this.rating = rating;
        this.urlAddressId = urlAddressId;
    }

    public Station(){}

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconId() {
        return this.iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public float getRating() {
        return this.rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public int getUrlAddressId() {
        return this.urlAddressId;
    }

    public void setUrlAddressId(int urlAddressId) {
        this.urlAddressId = urlAddressId;
    }
}
