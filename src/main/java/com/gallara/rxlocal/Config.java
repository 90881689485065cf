/*
 * Build-wide constants: a live flag, the server base address and a maps key.
 */
package com.gallara.rxlocal;

public class Config {
    public static final boolean LIVE = false;


    public static final String SERVER = "http://dev-server.example";

    public static final String GMAPS_API_KEY = "aaaaaaa";
}
