package com.obvalix.common.widget;

/** An EffectBridge that drives a widget's effect view. */
public interface WidgetController extends EffectBridge {
}
