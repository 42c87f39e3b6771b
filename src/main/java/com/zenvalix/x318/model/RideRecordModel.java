package com.zenvalix.x318.model;

/**
 * A ride read from the GPS log (only declared as a map value type).
 */
public class RideRecordModel {
}
