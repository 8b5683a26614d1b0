// Stand-in for the Mp4Composer video compressor (com.mp4compressor): the output video codec.
package com.mp4compressor;

public enum VideoFormatMimeType {
    AVC
}
