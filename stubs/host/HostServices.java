// Stand-in for the game SDK framework's two host services, as the host that loads this module would
// provide them: the SDK config it was started with, its debug switch and the device's ids.
package host;

import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.IGameSdkConfigService;
import com.bytedance.ttgame.main.internal.IMainInternalService;

public class HostServices implements IMainInternalService, IGameSdkConfigService {
    private final SdkConfig sdkConfig;
    private final boolean debug;

    public HostServices(SdkConfig sdkConfig, boolean debug) {
        this.sdkConfig = sdkConfig;
        this.debug = debug;
    }

    /** Registers both services in the module manager, as the host does before it starts a module. */
    public void register() {
        ModuleManager.INSTANCE.registerService(IMainInternalService.class, this);
        ModuleManager.INSTANCE.registerService(IGameSdkConfigService.class, this);
    }

    @Override
    public boolean isDebug() {
        return debug;
    }

    @Override
    public SdkConfig getSdkConfig() {
        return sdkConfig;
    }

    @Override
    public String getInstallId() {
        return "install-1";
    }

    @Override
    public String getDeviceId() {
        return "device-1";
    }

    @Override
    public String getBoeHeader() {
        return sdkConfig.mIsBoe ? "boe" : "";
    }
}
