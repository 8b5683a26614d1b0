// Stand-in for the Mp4Composer video compressor (com.mp4compressor): how the picture fits the output size.
package com.mp4compressor;

public enum FillMode {
    PRESERVE_ASPECT_FIT, PRESERVE_ASPECT_CROP
}
