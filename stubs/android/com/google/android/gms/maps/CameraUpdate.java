/* STAND-IN for Google Maps' CameraUpdate (the Maps renderer doesn't run here: the stand-in map has no camera). */
package com.google.android.gms.maps;

public class CameraUpdate {
}
