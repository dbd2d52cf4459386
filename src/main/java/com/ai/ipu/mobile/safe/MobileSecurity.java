/*
 * Reads the resource key from the res_key setting of the bundled mobile configuration.
 */
package com.ai.ipu.mobile.safe;

import com.ai.ipu.mobile.frame.config.MobileConfig;

/**
 * 移动安全
 */
public class MobileSecurity {

    /**
     * 资源密钥，取自配置项res_key，未配置时为null
     */
    public static String getResKey() {
        return MobileConfig.getInstance().getConfigValue("res_key");
    }
}
