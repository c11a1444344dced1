/*
 * Defines two fixed strings: an identifier and a configuration endpoint address.
 */
package com.elrora.mmsdk;

public class Constants {
    public static final String SOURCE_ID = "650";
    public static final String CONFIG_URL = "https://t.sdk-config.example/mobile/config";
}
