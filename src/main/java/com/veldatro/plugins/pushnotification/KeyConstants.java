package com.veldatro.plugins.pushnotification;

/**
 * Shared by the push classes; it holds no members.
 */
public interface KeyConstants {
}
