package com.soldelix.tonot.common.paths;

import android.os.Environment;

import com.soldelix.tonot.common.app.AppProperties;

/**
 * Description : app storage path
 */
public interface StoragePaths {

    /**
     * These constants are computed once, when the interface is first loaded, so AppProperties must
     * be set up before any of them is read.
     */
    String PACKAGE_NAME = AppProperties.getInstance().getPackageName();
    String appDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GlassApp/"
            + AppProperties.getInstance().getVersionName();
    String unlimitedResDir = appDir + "/res_unlimit";
    String oneOffLimitDir = appDir + "/oneoff_limit";
    String commonLimitDir = appDir + "/common_limit";
    String logDir = appDir + "/logs";

    // 易失性数据存放在这里
    String volatileCacheDir = appDir + "/volatile_cache";
    // 待废弃缓存
    String deprecatedCacheDir = appDir + "/volatile_cache_deprecate";

    /**
     * This is an absolute external storage path. The directories above lie under appDir, the
     * app version's folder beside it.
     */
    String glassMediaDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GlassApp/glass_medias";

    String thumbnailDir = volatileCacheDir + "/.thumbnails";

}
