package com.google.android.gms.tasks;

/** Stand-in for play-services-tasks' OnFailureListener (see Task). */
public interface OnFailureListener {
    void onFailure(Exception e);
}
