package com.obvalix.common.gl;

/** The current value of an Animator. */
public class AnimValue {
    public float value;
}
