/*
 * Empty class with no fields or methods, usable only as a type.
 */
package com.soldelix.tonot.common.events.media;

public class MediaTag {
}
