package com.tellafen.mail.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

    /** Attachment sizes as the mail screens show them: B up to 1024, K, then M with two decimals rounded up. */
    @Test
    public void readableSizePicksTheUnitAndRoundsUp() {
        assertEquals("1024B", StringUtil.getReadableSize(1024));
        assertEquals("2K", StringUtil.getReadableSize(1536));
        assertEquals("1.50M", StringUtil.getReadableSize(1572864));
        assertEquals("2M", StringUtil.getReadableSize(2097152));
    }
}
