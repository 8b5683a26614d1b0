package com.talredex.Mirivex.Common.Parser;

import java.io.IOException;
import java.io.InputStream;

/** Streaming JSON reader: DownloadOrRetreiveTask feeds it the response and takes getData(). */
public abstract class BaseJSONReader<T> {

    public abstract void readJsonStream(InputStream in) throws IOException;

    public abstract T getData();
}
