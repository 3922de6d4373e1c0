/*
 * String constant for the landscape value of bst_orientation metadata.
 */
package com.norriria.usrcck.type;

// bst_orientation 的取值
public class Orientation {
    public static final String Landscape = "landscape";
}
