/*
 * Declares an empty class with no fields or methods.
 */
package com.tortavio.catbomb;

public class ViewHolder {
}
