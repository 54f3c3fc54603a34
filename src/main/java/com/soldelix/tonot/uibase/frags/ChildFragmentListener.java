/*
 * Tells a host when a child AppFragment attaches or detaches.
 */
package com.soldelix.tonot.uibase.frags;

public interface ChildFragmentListener {
    void onAppFragmentChildAttach(AppFragment fragment);
    void onAppFragmentChildDetach();
}
