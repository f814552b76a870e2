/*
 * A class with no fields or methods.
 */
package com.taldaren.mobilrestaurace.utils;

public class pickMap {
}
