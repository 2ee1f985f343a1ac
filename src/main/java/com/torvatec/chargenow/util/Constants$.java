/*
 * Empty public class with no members or behaviour of its own.
 */
package com.torvatec.chargenow.util;

public class Constants$ {}
