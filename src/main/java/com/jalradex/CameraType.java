/*
 * Names two camera kinds, Sample and FullView, with no other members.
 */
package com.jalradex;

public enum CameraType {
    Sample,
    FullView
}
