/*
 * Runs each ext main program with System.out redirected into a buffer and checks what it printed,
 * so these tests depend on the exact text and line layout of that output. The run helper puts the
 * original stream back in a finally block, even when a main throws, and splits the UTF-8 output on
 * "\n". all joins those lines again for substring checks.
 */
package com.tellafen.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tellafen.ext.test.SM2;
import com.tellafen.ext.test.Test;
import com.tellafen.ext.test.TestSM2;
import com.tellafen.ext.test.TestSM3;
import com.tellafen.ext.test.TestSM3WithSM2;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** The ext main programs, run as their users run them, judged by what they print. */
public class ExtMainsTest {
	interface Main {
		void run() throws Exception;
	}

	/**
	 * The buffer is read only after main returns. String.split drops trailing empty strings, so a
	 * final newline adds no empty last element to the line count checked below.
	 */
	private static String[] run(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return out.toString(StandardCharsets.UTF_8.name()).split("\n");
	}

	private static String all(String[] lines) {
		return String.join("\n", lines);
	}

	@org.junit.Test
	public void testListsAlgorithmParameters() throws Exception {
		String out = all(run(() -> Test.main(new String[0])));
		assertTrue(out, out.contains("\nAES\n") && out.contains("\nDESEDE\n"));
	}

	@org.junit.Test
	public void testSM3MatchesBothStandardVectors() throws Exception {
		String out = all(run(() -> TestSM3.main(new String[0])));
		assertTrue(out, out.contains("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"));
		assertTrue(out, out.contains("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732"));
		// Besides the two digests, no line may carry the programs' failing verdict.
		assertFalse(out, out.contains("不通过"));
	}

	@org.junit.Test
	public void testFixedSignatureWithNegativeRVerifies() throws Exception {
		String out = all(run(() -> TestSM3WithSM2.main(new String[0])));
		assertTrue(out, out.contains("验签结果：通过"));
	}

	@org.junit.Test
	public void testEncryptsWithTheCertificateKey() throws Exception {
		String[] out = run(() -> TestSM2.main(new String[0]));
		assertEquals("org.bouncycastle.jce.provider.JCEECPublicKey", out[0]);
		// after the time and the Base64: x and y of C1, C3 (32 bytes) and C2 (5 bytes, as "hello")
		assertEquals(7, out.length);
		// Parsing as BigInteger checks that the fourth and fifth lines are plain decimal integers;
		// anything else throws NumberFormatException and fails the test.
		new java.math.BigInteger(out[3]);
		new java.math.BigInteger(out[4]);
		// 64 characters are 32 bytes printed as hex; the 10 on the next line are 5 bytes, the
		// length of "hello".
		assertEquals(64, out[5].length());
		assertEquals(10, out[6].length());
	}

	@org.junit.Test
	public void testStepByStepEncryption() throws Exception {
		String out = all(run(() -> SM2.main(new String[0])));
		assertTrue(out, out.startsWith("*****true"));
		assertTrue(out, out.contains("X e4981690a822e8c25e24de1547a5d11b4d3198e27e2b5bf5ffe8f5d63f52e723"));
		assertTrue(out, out.contains("--- 03 公钥加密算法"));
	}
}
