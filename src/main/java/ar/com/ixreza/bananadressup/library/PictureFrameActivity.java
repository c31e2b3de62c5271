/*
 * Declares a class with no fields or methods of its own.
 */
package ar.com.ixreza.bananadressup.library;

public class PictureFrameActivity {
}
