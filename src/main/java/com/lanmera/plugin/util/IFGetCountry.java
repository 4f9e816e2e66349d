package com.lanmera.plugin.util;

/**
 * Receives the country code (or the advertising id) that DeviceUtil works out; the Unity side
 * implements it.
 */
public interface IFGetCountry {
    /**
     * May be called after the request has returned, for example once the activity resumes.
     */
    void ongetCountry(String s);
}
