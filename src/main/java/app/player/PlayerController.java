/*
 * Abstract contract for a player: it exposes the current settings, an optional MediaSource paired
 * with a Float, either overall or for a given PlayerBase, an optional volume for a player UUID,
 * and release.
 */
package app.player;

import app.resources3.MediaSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.dalrovia.commons.media.player.base.PlayerBase;

import java.util.UUID;

import kotlin.Pair;

public abstract class PlayerController {

    @NotNull
    public abstract PlayerSettings getState();

    @Nullable
    public abstract Pair<MediaSource, Float> getLevels();

    @Nullable
    public abstract Pair<MediaSource, Float> getLevelsFor(@NotNull PlayerBase player);

    @Nullable
    public abstract Float getVolume(@Nullable UUID playerId);

    public abstract void release();
}
