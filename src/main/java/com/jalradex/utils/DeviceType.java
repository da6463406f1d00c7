/*
 * Names the device kinds that DeviceFamily groups into families.
 */
package com.jalradex.utils;

public enum DeviceType {
    XRF,
    NGX,
    LIBZ,
    NGL,
    Raman,
    EMULATOR,
    NIR
}
