package com.google.android.gms.tasks;

/** Stand-in for Google Play services' OnFailureListener (a device build takes the real SDK). */
public interface OnFailureListener { void onFailure(Exception e); }
