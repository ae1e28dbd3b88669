// Stand-in for Mojang's authlib GameProfile: a player's id and name, nothing more.
package com.mojang.authlib;

import java.util.UUID;

/**
 * Unlike authlib's GameProfile, this one has no properties.
 */
public record GameProfile(UUID id, String name) {
}
