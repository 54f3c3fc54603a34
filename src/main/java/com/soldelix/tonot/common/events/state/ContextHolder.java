/*
 * Mutable holder exposing one public Context field, null until assigned.
 */
package com.soldelix.tonot.common.events.state;

import android.content.Context;

public class ContextHolder {
    public Context context;
}
