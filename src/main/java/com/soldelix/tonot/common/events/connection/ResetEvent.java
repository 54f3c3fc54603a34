/*
 * Has no fields; the type alone is all an instance carries.
 */
package com.soldelix.tonot.common.events.connection;

public class ResetEvent {
}
