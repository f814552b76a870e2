/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.taldaren.mobilrestaurace.dovezeme;

public class RecapDialog {
}
