/*
 * Same callback pair: native load success, or failure with an error string.
 */
package com.lanmera.plugin.util;

public interface IFMyAdsFb {

    void onNativeLoaded();

    void onNativeLoadFail(String errString);
}
