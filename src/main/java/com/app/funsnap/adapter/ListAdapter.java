package com.app.funsnap.adapter;

/**
 * Adapter of the geofence list of the flight screen; the screen only declares a field of it.
 */
public class ListAdapter {
}
