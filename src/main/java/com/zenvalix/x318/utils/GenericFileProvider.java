package com.zenvalix.x318.utils;

/**
 * Adds nothing to FileProvider; its own class name is what gets registered as the provider.
 */
public class GenericFileProvider extends android.support.v4.content.FileProvider {
}
