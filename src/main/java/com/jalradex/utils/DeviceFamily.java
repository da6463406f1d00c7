/*
 * Groups device types into families and finds the family a given type belongs to.
 */
package com.jalradex.utils;

import com.google.common.collect.ImmutableSet;

public enum DeviceFamily {
    XFamily(new DeviceType[] {DeviceType.NGX, DeviceType.XRF, DeviceType.EMULATOR }),
    ZFamily(new DeviceType[] {DeviceType.NGL, DeviceType.LIBZ, DeviceType.EMULATOR }),
    Raman  (new DeviceType[] {DeviceType.Raman }),
    NFamily(new DeviceType[] {DeviceType.NIR});
    public final ImmutableSet<DeviceType> mTypes;
    DeviceFamily(final DeviceType[] types) {
        final ImmutableSet.Builder<DeviceType> builder = new ImmutableSet.Builder<DeviceType>();
        for (final DeviceType type : types) {
            builder.add(type);
        }
        mTypes = builder.build();
    }

    /**
     * Families are searched in declaration order and the first match wins, so EMULATOR, listed in
     * both XFamily and ZFamily, resolves to XFamily; a type in no family, or null, gives null.
     */
    public static DeviceFamily getDeviceFamilyByDeviceType(DeviceType deviceType) {
    	DeviceFamily deviceFamily = null;
    	for(DeviceFamily family : DeviceFamily.values()) {
            if (family.mTypes.contains(deviceType)) {
            	deviceFamily = family;
            	break;
            }
        }
    	return deviceFamily;
    }
}
