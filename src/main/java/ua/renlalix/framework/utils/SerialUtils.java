/*
 * Derives a device identifier string by hashing the telephony device ID, the SIM serial and the
 * Android ID and packing the three hashes into a UUID.
 */
package ua.renlalix.framework.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class SerialUtils {
    public static String getPhoneSerial(Context context) {    //получение идентификативных данных телефона
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String deviceId = tm.getDeviceId();
        final String serial = tm.getSimSerialNumber();

        final String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The Android ID hash fills the high 64 bits; the device ID hash is shifted into the top
        // half of the low 64 bits and ORed with the SIM serial hash; null values are hashed as
        // empty strings.
        UUID deviceUuid = new UUID(
                (androidId == null ? new String() : androidId).hashCode(),
                ((long) (deviceId == null ? new String() : deviceId).hashCode() << 32) | (serial == null ? new String() : serial).hashCode());
        return deviceUuid.toString();
    }
}
