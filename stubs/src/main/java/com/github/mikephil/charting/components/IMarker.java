// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting.components.IMarker): the view shown at a highlighted value.
package com.github.mikephil.charting.components;

public interface IMarker {
}
