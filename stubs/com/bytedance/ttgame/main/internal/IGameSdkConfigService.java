// Stand-in for the game SDK framework's config service (the host that loads this module): the member the module calls.
package com.bytedance.ttgame.main.internal;

public interface IGameSdkConfigService {
    String getBoeHeader();
}
