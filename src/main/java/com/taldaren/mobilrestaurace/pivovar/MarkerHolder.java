/*
 * Holds nothing; the class has no fields or methods.
 */
package com.taldaren.mobilrestaurace.pivovar;

public class MarkerHolder
{


}
