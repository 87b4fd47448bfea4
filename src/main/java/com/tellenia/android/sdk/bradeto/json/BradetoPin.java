/*
 * Holds one pin read from CSV; id and name default to empty strings, coordinates to 0.
 */
package com.tellenia.android.sdk.bradeto.json;

public class BradetoPin {
    public double lat = 0.0;
    public double lng = 0.0;
    public String name = "";
    public String id = "";
}
