package com.yh.album.app;

/**
 * Marker interface that bounds Callback results.
 */
public interface Tag {
}
