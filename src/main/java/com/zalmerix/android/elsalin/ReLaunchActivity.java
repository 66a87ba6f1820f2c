/*
 * Declares an empty class with no fields or methods.
 */
package com.zalmerix.android.elsalin;

public class ReLaunchActivity {
}
