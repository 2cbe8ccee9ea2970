// Stand-in for Fabric Loader's client entrypoint type (host stub, not Fabric's code).
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
