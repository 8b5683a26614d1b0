package com.fendabex.pkard.util;

/** Where PKBuffer.seek counts from: the data's start or the get position. */
public enum SeekPosition {
    kSeekAbsolute,
    kSeekRelative
}
