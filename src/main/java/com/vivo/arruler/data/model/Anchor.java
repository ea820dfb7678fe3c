package com.vivo.arruler.data.model;

import com.fentaria.sdk.arplus.Pose;

/**
 * A hit point in the world and the normal of the surface there.
 */
public class Anchor {
    private final Pose pose;
    private final Pose normal;

    public Anchor(Pose pose, Pose normal) {
        this.pose = pose;
        this.normal = normal;
    }

    public Pose getPose() {
        return pose;
    }

    public Pose getNormal() {
        return normal;
    }
}
