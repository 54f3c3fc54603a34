/*
 * Has no fields, so an instance carries nothing but its type.
 */
package com.soldelix.tonot.common.events;

public class RefreshEvent {
}
