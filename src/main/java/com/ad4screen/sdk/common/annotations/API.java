package com.ad4screen.sdk.common.annotations;

/**
 * Marks the SDK's public API
 */
public @interface API
{
}
