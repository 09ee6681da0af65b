/*
 * Holds one title and value pair as two public, freely set fields.
 */
package com.qq.e.union.tools;

/**
 * One title/value row of the basic info list.
 */
public class InfoItem {
    public String title;
    public String value;
}
