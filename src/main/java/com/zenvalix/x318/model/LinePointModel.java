package com.zenvalix.x318.model;

/**
 * A point of a line being edited on the map (only declared as a list element type).
 */
public class LinePointModel {
}
