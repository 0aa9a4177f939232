/*
 * Subclass of Item that declares nothing of its own.
 */
package com.ixlelia.vesti.items;

public class AdsItem extends Item {
}
