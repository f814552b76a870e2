/*
 * Declares an empty class with no fields or methods.
 */
package com.taldaren.mobilrestaurace;

public class ViewHolder{
}
