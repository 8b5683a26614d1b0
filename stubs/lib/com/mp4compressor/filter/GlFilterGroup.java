// Stand-in for the Mp4Composer video compressor (com.mp4compressor): filters applied in turn.
package com.mp4compressor.filter;

public class GlFilterGroup extends GlFilter {
    public GlFilterGroup(GlFilter... filters) {
    }
}
