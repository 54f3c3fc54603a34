/*
 * Contract for components that set themselves up through a no-argument init call.
 */
package com.soldelix.tonot.common.core;

public interface Initializable {

    void init();

}
