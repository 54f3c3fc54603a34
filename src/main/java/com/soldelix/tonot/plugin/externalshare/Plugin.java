/*
 * Initializes ShareCore with the application context taken from AppProperties when the plugin's
 * init is called.
 */
package com.soldelix.tonot.plugin.externalshare;

import com.soldelix.tonot.common.app.AppProperties;
import com.soldelix.tonot.common.core.Initializable;
import com.soldelix.tonot.share.ShareCore;

public class Plugin implements Initializable {

    @Override
    public void init() {
        ShareCore.init(AppProperties.getInstance().getAppContext());
    }
}
