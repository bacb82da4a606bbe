package com.esri.a4i.soe.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The reverse of the pull stream: a producer pushes bytes with appendInputData and
 * finishInputData, and a consumer reads them through the InputStream API. It uses the same chunk
 * queue and empty-array end marker.
 */
public class BlockingByteArrayPushInputStream extends InputStream {
    protected BlockingQueue<byte[]> m_queue;
    protected ByteBuffer m_readChunk;
    protected int m_readChunkSize;
    protected ByteBuffer m_writeChunk;
    protected volatile boolean m_closed = false;

    public BlockingByteArrayPushInputStream(int maxBlockingSize, int chunkSize) {
        m_queue = new LinkedBlockingQueue<byte[]>(maxBlockingSize);
        // The read buffer is later allocated with this same capacity, so every queued chunk fits
        // into it.
        m_writeChunk = ByteBuffer.allocateDirect(chunkSize);
    }

    public void appendInputData(byte[] b, int off, int len) {
        /*
         * Check the len PRE condition.
         */
        if (b == null)
            throw new NullPointerException();
        if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0))
            throw new IndexOutOfBoundsException();
        if (len == 0) {
            return;
        }

        if (m_closed)
            throw new IllegalStateException("Stream closed!");

        int target = off + len;
        int pos = off;
        while (pos < target) {
            /* number of bytes to put into the buffer */
            int count = Math.min(target - pos, m_writeChunk.remaining());
            m_writeChunk.put(b, pos, count);
            pos += count;
            checkBufferFull();
        }
    }

    private void checkBufferFull() {
        if (m_closed)
            throw new IllegalStateException("Stream closed!");
        if (!m_writeChunk.hasRemaining()) {
            byte[] lastChunk = new byte[m_writeChunk.position()];
            m_writeChunk.rewind();
            m_writeChunk.get(lastChunk);
            m_writeChunk.clear();
            try {
                m_queue.put(lastChunk);
            } catch (InterruptedException e) {
                // The interrupt status is set again, so the puts inside finishInputData fail at
                // once instead of blocking on a full queue whose reader has stopped.
                Thread.currentThread().interrupt();
                if (!m_closed)
                    finishInputData();
                throw new IllegalStateException("Thread interrupted! Stream now closed! Msg: " + e, e);
            }
        }
    }

    /**
     * Queues the partial chunk, then the empty end marker. The consumer sees end of stream only
     * after this runs.
     */
    public void finishInputData() {
        if (m_closed)
            throw new IllegalStateException("Stream closed!");
        if (m_writeChunk.position() > 0) {
            byte[] lastChunk = new byte[m_writeChunk.position()];
            m_writeChunk.rewind();
            m_writeChunk.get(lastChunk);
            m_writeChunk.clear();
            try {
                m_queue.put(lastChunk);
            } catch (InterruptedException e) {
                closeStream();
                throw new IllegalStateException("Thread interrupted! Stream now closed! Msg: " + e, e);
            }
        }
        try {
            m_queue.put(new byte[0]);
        } catch (InterruptedException e) {
            closeStream();
            throw new IllegalStateException("Thread interrupted! Stream now closed! Msg: " + e, e);
        }

    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        /*
         * Check the len PRE condition.
         */
        if (b == null)
            throw new NullPointerException();
        if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0))
            throw new IndexOutOfBoundsException();
        if (len == 0) {
            // nothing to do
            return 0;
        }

        // Fetches the first chunk. If that chunk is the end marker, the stream is now closed and
        // -1 is returned.
        checkEmptyReadBuffer();
        if (m_closed) {
            return -1;
        }

        int readCount = 0;
        int target = off + len;
        int pos = off;
        // m_readChunkSize counts the valid bytes in the current chunk, and the buffer position is
        // the read cursor.
        while (pos < target && !m_closed) {
            /* number of bytes to read from the buffer */
            int count = Math.min(target - pos, m_readChunkSize - m_readChunk.position());
            m_readChunk.get(b, pos, count);
            pos += count;
            readCount += count;
            // A read that ends exactly on a chunk boundary returns without waiting for the next
            // chunk or the end marker.
            if (pos < target)
                checkEmptyReadBuffer(); // if the chunk is empty, fetch next chunk from queue to continue reading into target buffer
        }
        // Bytes copied before the end marker are still returned. -1 is returned only when nothing
        // was read.
        return (readCount == 0 && m_closed) ? -1 : readCount;
    }

    @Override
    public int read() throws IOException {
        checkEmptyReadBuffer();
        // Masking with 0xFF maps the signed byte to 0..255, so -1 keeps meaning end of stream.
        return m_closed ? -1 : (m_readChunk.get() & 0xFF);
    }


    private void checkEmptyReadBuffer() {
        if (!m_closed && (m_readChunk == null || m_readChunk.position() >= m_readChunkSize)) {
            if (m_readChunk == null) {
                m_readChunk = ByteBuffer.allocateDirect(m_writeChunk.capacity());
            }
            // clear() then put leaves the position at the chunk length, which becomes
            // m_readChunkSize.
            m_readChunk.clear();
            try {
                m_readChunk.put(m_queue.take());
                m_readChunkSize = m_readChunk.position();
                if (m_readChunkSize == 0) {
                    // Closing on the end marker makes every later read return -1.
                    closeStream();      // end of stream, receiving empty package
                } else {
                    m_readChunk.rewind();
                }
            } catch (InterruptedException e) {
                closeStream();
                throw new IllegalStateException("Thread interrupted! Stream now closed! Msg: " + e, e);
            }
        }
    }


    @Override
    public void close() throws IOException {
        closeStream();
    }

    /**
     * Sets the flag and discards chunks still queued, so a producer waiting on a full queue can
     * continue.
     */
    private void closeStream() {
        if (!m_closed) {
            m_closed = true;
        }
        m_queue.clear();
    }


    @Override
    public int available() throws IOException {
        if (m_closed)
            return 0;
        // the read chunk has the same capacity as the write chunk, but may not be allocated yet
        int inChunk = (m_readChunk == null) ? 0 : m_readChunkSize - m_readChunk.position();
        return inChunk + (m_queue.size() * m_writeChunk.capacity());
    }
}
