// Stand-in for the game SDK framework's main service (the host that loads this module): the members the module calls.
package com.bytedance.ttgame.main.internal;

import com.bytedance.ttgame.core.SdkConfig;

public interface IMainInternalService {
    boolean isDebug();

    SdkConfig getSdkConfig();

    String getInstallId();

    String getDeviceId();
}
