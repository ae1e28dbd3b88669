// Stand-in for Fabric Loader's ModInitializer: the main entrypoint a mod's fabric.mod.json names.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
