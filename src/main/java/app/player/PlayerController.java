package app.player;

import app.resources3.MediaSource;

import b7.l_2;
import b7.m_2;

import com.dalrovia.commons.media.player.base.PlayerBase;

import java.util.UUID;

import kotlin.Pair;

/**
 * Base for player control. Levels come back as a media source paired with a float, either overall
 * or for one given player.
 */
public abstract class PlayerController {

    @l_2
    public abstract PlayerSettings getState();

    @m_2
    public abstract Pair<MediaSource, Float> getLevels();

    @m_2
    public abstract Pair<MediaSource, Float> getLevelsFor(@l_2 PlayerBase player);

    @m_2
    public abstract Float getVolume(@m_2 UUID playerId);

    /**
     * Implementations free what the controller holds.
     */
    public abstract void release();
}
