package com.ixvotix.core;

/**
 * Posted on the general event bus when the engine reports that the player's consent changed.
 */
public class GdprConsentStatusChanged
{
}
