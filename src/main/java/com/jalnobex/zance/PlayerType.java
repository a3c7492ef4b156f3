package com.jalnobex.zance;

/**
 * How the audio screen plays its tracks: streamed from their source.
 */
enum PlayerType
{
    STREAM
}
