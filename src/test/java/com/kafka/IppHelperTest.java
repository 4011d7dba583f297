/*
 * Checks IppHelper's binary message format by building messages with constructionMessage and
 * parsing them with resolverReceiveMessage. Layout: version byte, from-length and from, to-length
 * and to, 8-byte little-endian id, type byte, four reserved bytes, 4-byte little-endian content
 * length, content. Tests cover offsets, non-ASCII round trips, unsigned name lengths, ids rising
 * by one and null on malformed input.
 */
package com.kafka;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IppHelperTest {

	@Test
	void constructionMessagePacksEachFieldAtItsOffset() throws Exception {
		byte[] content = new byte[300];
		// A non-zero last byte shows the content is copied to its very end.
		content[299] = 9;
		byte[] msg = IppHelper.constructionMessage("t", (byte) 7, "c", "ab", content);
		ByteBuffer le = ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN);

		assertEquals(1 + 1 + 2 + 1 + 1 + 8 + 1 + 4 + 4 + 300, msg.length);
		// Version 1, then from as length 2 and "ab", then to as length 1 and "c", so the third
		// argument is the to name.
		assertArrayEquals(new byte[] { 1, 2, 'a', 'b', 1, 'c' }, Arrays.copyOfRange(msg, 0, 6));
		// The id varies, so it is compared with the parsed value, read little-endian at offset 6.
		assertEquals(IppHelper.resolverReceiveMessage(msg).get("msgid"), le.getLong(6));
		// Type 7, four zero reserved bytes, then length 300 as 44 + 1 * 256.
		assertArrayEquals(new byte[] { 7, 0, 0, 0, 0, 44, 1, 0, 0 }, Arrays.copyOfRange(msg, 14, 23));
		assertArrayEquals(content, Arrays.copyOfRange(msg, 23, msg.length));
	}

	@Test
	void resolverReceiveMessageReadsEveryFieldBack() throws Exception {
		byte[] msg = IppHelper.constructionMessage("t", (byte) 4, "\u8a79\u4e09", "\u7f8e\u56fd",
				"Welcome you \u4e09\u5a03\u5b50".getBytes(StandardCharsets.UTF_8));
		Map<String, Object> map = IppHelper.resolverReceiveMessage(msg);

		assertEquals(1, map.get("ver"));
		assertEquals("\u7f8e\u56fd", map.get("from"));
		assertEquals("\u8a79\u4e09", map.get("to"));
		assertEquals(4, map.get("msgtype"));
		assertEquals(0, map.get("reserved"));
		assertEquals("Welcome you \u4e09\u5a03\u5b50", map.get("content"));
		assertTrue(map.get("msgid") instanceof Long);
		// The six fields above plus msgid.
		assertEquals(7, map.size());
	}

	@Test
	void mainPrintsTheRoundTrippedSample() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			IppHelper.main(new String[0]);
		} finally {
			// Restoring in finally keeps a throwing main from leaving later output captured.
			System.setOut(out);
		}
		String printed = captured.toString("UTF-8");
		// Only the msgid prefix is checked because its value changes per call.
		for (String field : new String[] { "ver=1", "from=\u7f8e\u56fd", "to=\u8a79\u4e09", "msgtype=4",
				"reserved=0", "content=Welcome you \u4e09\u5a03\u5b50", "msgid=" }) {
			assertTrue(printed.contains(field), field + " missing from " + printed);
		}
	}

	@Test
	void namesOf128To255BytesAreReadBackWhole() throws Exception {
		// 128 and above would turn negative if the length byte were read signed; 255 is one byte's
		// maximum.
		String from = "f".repeat(128);
		String to = "t".repeat(255);
		Map<String, Object> map = IppHelper.resolverReceiveMessage(
				IppHelper.constructionMessage("t", (byte) 1, to, from, new byte[0]));

		assertEquals(from, map.get("from"));
		assertEquals(to, map.get("to"));
	}

	@Test
	void messageIdsAreOneApart() throws Exception {
		long first = (Long) IppHelper.resolverReceiveMessage(
				IppHelper.constructionMessage("t", (byte) 1, "b", "a", new byte[0])).get("msgid");
		long second = (Long) IppHelper.resolverReceiveMessage(
				IppHelper.constructionMessage("t", (byte) 1, "b", "a", new byte[0])).get("msgid");

		assertEquals(first + 1, second);
	}

	@Test
	void truncatedOrOverlongMessagesGiveNull() throws Exception {
		byte[] msg = IppHelper.constructionMessage("t", (byte) 1, "b", "a", new byte[] { 5, 6 });

		// Ten bytes ends inside the id, which starts at offset 5 here.
		assertNull(IppHelper.resolverReceiveMessage(Arrays.copyOf(msg, 10)));
		// With one-byte names the content length starts at offset 18; 2 becomes 3, claiming a byte
		// that is absent.
		msg[18] = 3;
		assertNull(IppHelper.resolverReceiveMessage(msg));
	}
}
