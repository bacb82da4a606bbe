/*
 * Adapts push-style writes into pull-style chunk iteration across threads. A producer writes
 * bytes, which are cut into fixed-size chunks and passed through a bounded queue to a consumer
 * that calls hasNext and next. A writer blocks once maxBlockingSize chunks wait unread, and a
 * reader blocks until a chunk arrives. Closing queues any partial chunk and then an empty array as
 * end marker, after which hasNext returns false.
 */
package com.esri.a4i.soe.api;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BlockingByteArrayPullOutputStream extends OutputStream implements Iterator<byte[]> {
    /**
     * Bounded, so the producer waits for the consumer; an empty array in it marks the end of data.
     */
    protected BlockingQueue<byte[]> m_queue;
    /**
     * Chunk taken by hasNext but not yet returned by next; an empty array kept here makes later
     * hasNext calls return false without blocking again.
     */
    protected volatile byte[] m_nextOutChunk;
    /**
     * Direct buffer collecting written bytes; after each write it has room for at least one more
     * byte, because a full buffer is flushed at once. Null after a completed close.
     */
    protected ByteBuffer m_writeChunk;
    protected volatile boolean m_closed = false;

    public BlockingByteArrayPullOutputStream(int maxBlockingSize, int chunkSize) {
        // LinkedBlockingQueue rejects a capacity below 1 with IllegalArgumentException.
        m_queue = new LinkedBlockingQueue<>(maxBlockingSize);
        if (chunkSize < 1)
            throw new IllegalArgumentException("chunkSize' must be > 0!");
        m_writeChunk = ByteBuffer.allocateDirect(chunkSize);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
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
        // Example with chunkSize 4 and len 10: two chunks of 4 bytes are queued, and the last 2
        // bytes stay buffered until later writes or close.
        while (pos < target) {
            /* number of bytes to put into the buffer */
            int count = Math.min(target - pos, m_writeChunk.remaining());
            m_writeChunk.put(b, pos, count);
            pos += count;
            checkBufferFull();
        }
    }

    private void checkBufferFull() {
        if (!m_writeChunk.hasRemaining()) {
            // The buffer is full here, so the chunk holds exactly chunkSize bytes.
            byte[] lastChunk = new byte[m_writeChunk.position()];
            m_writeChunk.rewind();
            m_writeChunk.get(lastChunk);
            m_writeChunk.clear();
            try {
                m_queue.put(lastChunk);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag makes closeStream take its non-blocking branch
                // instead of a put that would wait again.
                Thread.currentThread().interrupt();
                closeStream();
                throw new IllegalStateException("Thread interrupted! Stream now closed! Msg: " + e, e);
            }
        }
    }

    @Override
    public void write(int b) throws IOException {
        if (m_closed)
            throw new IllegalStateException("Stream closed!");

        m_writeChunk.put((byte) b);
        checkBufferFull();
    }

    @Override
    public void close() throws IOException {
        closeStream();
    }

    private void closeStream() {
        if (!m_closed) {
            m_closed = true;
            // When interrupted, the partial chunk is not queued, and add fails at once instead of
            // waiting if the queue is full, leaving no end marker.
            if (!Thread.currentThread().isInterrupted()) {
                finishWriting();
            } else {
                try {
                    m_queue.add(new byte[0]);
                } catch (IllegalStateException ise) {
                    // when in interrupted state we ignore subsequently thrown exceptions
                }
            }
            m_writeChunk = null;
        }
    }

    private void finishWriting() {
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

    public boolean hasNext() {
        byte[] nextChunk = m_nextOutChunk;
        if (nextChunk != null && nextChunk.length == 0)
            return false;  // last data block "served", there are no more
        if (nextChunk != null)
            return true;

        // now fetch a new block from queue
        try {
            // Blocks the calling thread until the producer queues a chunk or the end marker.
            nextChunk = m_queue.take();
        } catch (InterruptedException e) {
            m_closed = true;
            throw new IllegalStateException("Thread interrupted! Stream now closed! Msg: " + e, e);
        }
        m_nextOutChunk = nextChunk;
        return nextChunk.length > 0;   // if zero size chunk provided, there are no more
    }

    public byte[] next() {
        if (hasNext()) {
            byte[] result = m_nextOutChunk;
            // Cleared so the next hasNext takes a fresh chunk from the queue.
            m_nextOutChunk = null;
            return result;
        }
        return new byte[0];
    }

    public void remove() {
        // nothing to do
    }
}
