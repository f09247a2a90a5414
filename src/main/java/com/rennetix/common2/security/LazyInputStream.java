/*
 * Abstract InputStream whose subclasses produce data in chunks through handleData and signal the
 * end with EOFException. Reads are served from the current chunk, and a new chunk is fetched only
 * after the current one is used up. A single read never returns more than what remains in the
 * current chunk.
 */
package com.rennetix.common2.security;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Title: LazyInputStream </p>
 *
 * <p>Description: self-defined filter input stream.</p>
 */
public abstract class LazyInputStream extends InputStream {


  /**
   * Current chunk, with current as the next unread index in it.
   */
  private byte[] buffer = new byte[0];
  private int current = 0;
  private boolean eof = false;
  /**
   * Bytes delivered to callers since creation or since the last resetCounter.
   */
  private int count = 0;

  /**
   * abstract data handler, source data producer
   *
   * @return bytes
   */
  public abstract byte[] handleData() throws EOFException;

  public LazyInputStream() {
  }

  public int getTotalReadBytes() {
    return count;
  }

  public void resetCounter() {
    count = 0;
  }

  private boolean closed = false;

  private void buildBuffer() throws IOException {
    if (closed) {
      throw new IOException("stream is already closed!");
    }
    if (eof) {
      return;
    }
    if (current < buffer.length) {
      return;
    }
    current = 0;
    try {
      do {
        // Empty chunks are skipped by asking again, so handleData may return zero-length arrays.
        buffer = handleData();
      }
      while (buffer.length <= 0);
    }
    catch (EOFException exp) {
      buffer = new byte[0];
      eof = true;
    }

  }

  private int nextByte() {
    if (current >= buffer.length) {
      return -1;
    }
    count++;
    return buffer[current++] & 0xff;
  }

  private int nextBytes(byte[] b) {
    return nextBytes(b, 0, b.length);
  }

  private int nextBytes(byte[] b, int off, int len) {
    if (current >= buffer.length) {
      return -1;
    }
    int left = buffer.length - current;
    len = len > left ? left : len;
    System.arraycopy(buffer, current, b, off, len);
    current += len;
    count += len;
    return len;
  }

  @Override
  public int read() throws IOException {
    buildBuffer();
    return nextByte();
  }

  @Override
  public int read(byte b[]) throws IOException {
    buildBuffer();
    return nextBytes(b);
  }

  @Override
  public int read(byte b[], int off, int len) throws IOException {
    buildBuffer();
    return nextBytes(b, off, len);
  }

  @Override
  public void close() throws IOException {
    // Only marks the stream as closed; later reads throw IOException, and the subclass's source is
    // not closed here.
    closed = true;
  }

}
