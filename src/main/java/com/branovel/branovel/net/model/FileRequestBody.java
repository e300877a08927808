/*
 * Wraps another RequestBody to report upload progress. Length and media type come from the wrapped
 * body. writeTo routes the bytes through a ForwardingSink, which adds each chunk's size to a
 * running total and passes the total and the content length to the UpLoadResultListener.
 */
package com.branovel.branovel.net.model;

import com.branovel.branovel.net.HttpManage;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class FileRequestBody<T> extends RequestBody {

    private BufferedSink bufferedSink;
    private RequestBody requestBody;
    private HttpManage.UpLoadResultListener<T> callback;

    public FileRequestBody(RequestBody requestBody, HttpManage.UpLoadResultListener<T> callback) {
        this.requestBody = requestBody;
        this.callback = callback;
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    /** 包装实际请求体的writeTo()，以回调上传进度 */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Writes into an in-memory Buffer skip progress reporting, so only writes to other sinks
        // are counted.
        if (sink instanceof Buffer) {
            requestBody.writeTo(sink);
            return;
        }

        BufferedSink buffer = Okio.buffer(sink(sink));
        requestBody.writeTo(buffer);
        // Without the flush, the buffered wrapper could keep the last bytes, which would then be
        // neither sent on nor counted.
        buffer.flush();
    }

    private Sink sink(Sink sink) {
        return new ForwardingSink(sink) {
            // The counters live in each new ForwardingSink, so every writeTo call starts counting
            // from zero.
            long bytesWritten = 0L;
            long contentLength = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);

                // This calls FileRequestBody.contentLength(), the wrapped body's length, on the
                // first chunk. A result of 0 is fetched again on each later chunk.
                if (contentLength == 0) {
                    contentLength = contentLength();
                }

                bytesWritten += byteCount;

                // For example, a 10000-byte body written as 8192 then 1808 bytes reports (10000,
                // 8192) and then (10000, 10000).
                callback.onLoading(contentLength, bytesWritten);
            }
        };
    }
}
