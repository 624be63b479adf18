package com.cytevo.rpg.campaign.manager.util;

/**
 * A 2D point in map image coordinates.
 */
public class Vec2 {

    public float x, y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
