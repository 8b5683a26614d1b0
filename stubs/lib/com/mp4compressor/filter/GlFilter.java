// Stand-in for the Mp4Composer video compressor (com.mp4compressor): a picture filter (none here).
package com.mp4compressor.filter;

public class GlFilter {
}
