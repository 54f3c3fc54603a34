/*
 * Plain holder of a single ready flag, false until assigned.
 */
package com.soldelix.tonot.common.events.account;

public class FlagEvent {
    public boolean ready;
}
