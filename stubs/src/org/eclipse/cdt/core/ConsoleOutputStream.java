// Stand-in for CDT's ConsoleOutputStream: a stream to a build console. It writes through to the console
// stream it wraps and keeps what was written since the last readBuffer().
package org.eclipse.cdt.core;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ConsoleOutputStream extends OutputStream {
  private final OutputStream target;
  private final StringBuilder buffer = new StringBuilder();

  public ConsoleOutputStream() {
    this(null);
  }

  public ConsoleOutputStream(OutputStream target) {
    this.target = target;
  }

  public synchronized String readBuffer() {
    String s = buffer.toString();
    buffer.setLength(0);
    return s;
  }

  @Override
  public synchronized void write(int c) throws IOException {
    write(new byte[] { (byte) c }, 0, 1);
  }

  @Override
  public synchronized void write(byte[] b, int off, int len) throws IOException {
    buffer.append(new String(b, off, len, StandardCharsets.UTF_8));
    if (target != null) {
      target.write(b, off, len);
    }
  }

  public synchronized void write(String msg) throws IOException {
    byte[] b = msg.getBytes(StandardCharsets.UTF_8);
    write(b, 0, b.length);
  }

  @Override
  public void flush() throws IOException {
    if (target != null) {
      target.flush();
    }
  }

  /** Flushes; the console itself stays open for later writers. */
  @Override
  public void close() throws IOException {
    flush();
  }
}
