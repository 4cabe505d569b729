/*
 * Plain holder for a path string and a selection flag, isSeleted, which starts false.
 */
package com.daltara.hiviewplus2;

public class CustomGallery {
    public boolean isSeleted = false;

    public String sdcardPath;
}
