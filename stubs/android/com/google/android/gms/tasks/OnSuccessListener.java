package com.google.android.gms.tasks;

/** Stand-in for Google Play services' OnSuccessListener (a device build takes the real SDK). */
public interface OnSuccessListener<T> { void onSuccess(T result); }
