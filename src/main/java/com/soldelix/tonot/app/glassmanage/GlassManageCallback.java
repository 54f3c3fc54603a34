/*
 * The child settings fragment uses this to hand the switching-on of auto upload to its parent.
 */
package com.soldelix.tonot.app.glassmanage;

public interface GlassManageCallback {
    void onAutoUploadEnabled();
}
