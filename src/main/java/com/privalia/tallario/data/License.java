/*
 * Exposes a registration name and key as public string constants.
 */
package com.privalia.tallario.data;

public class License {
	public static final String REGISTRATION_NAME = ""; 
	public static final String REGISTRATION_KEY = ""; 
}
