// Stand-in for Minecraft's HolderLookup: the server's registries, handed to RegistryOps. The stand-in's
// only registry is Items, which is static, so the provider carries nothing.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
