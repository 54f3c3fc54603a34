/*
 * Has no fields; an instance conveys nothing beyond its type.
 */
package com.soldelix.tonot.common.events.account;

public class LogoutRequest {
}
