// Stand-in for the host's React Native bridge service: the one member the module calls.
package com.bytedance.ttgame.module.rn.api;

public interface IRNService {
    void registerRNAPI(Object api);
}
