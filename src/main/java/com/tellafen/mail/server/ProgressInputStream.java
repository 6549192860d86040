package com.tellafen.mail.server;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read from the stream and tells the manager. The total is what the stream has
 * available when it is wrapped (the whole file for a FileInputStream).
 */
public class ProgressInputStream extends FilterInputStream {

	private InputStreamProgressManager manager;
	private long total;
	private long done;

	public ProgressInputStream(InputStream in, InputStreamProgressManager manager) {
		super(in);
		this.manager = manager;
		try {
			total = in.available();
		} catch (IOException e) {
			total = 0;
		}
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0)
			advance(1);
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int n = super.read(buffer, offset, count);
		if (n > 0)
			advance(n);
		return n;
	}

	private void advance(int n) {
		done += n;
		if (manager != null)
			manager.update(Math.max(total, done), done);
	}
}
