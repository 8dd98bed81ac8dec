/*
 * Holds two mutable static integer scores, both starting at 2.
 */
package com.lorrirex.productsensor.config;

public class Setting {
    public static int oneBallScore = 2;
    public static int twoBallScore = 2;
}
