/*
 * Holds a string rebuilt from an array of longs: the first long seeds java.util.Random, and each
 * later long is XORed with the next nextLong value to give eight UTF-8 bytes in little-endian
 * order. The private toLiteral works the other way, picking a random key and producing text that
 * lists the key and the XORed chunks as hex long literals. unpackLong and packLong convert between
 * longs and byte arrays for both directions.
 */
package com.xj.anylogic.engine.internal.support;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public final class PackedString {
	private static final String CHARSET_NAME = new String(new char []{'U', 'T', 'F', '8'});

	private final String value;

	private static final long unpackLong(byte[] s, int offset) {
		long ret = 0;
		// Reads from the highest index down, so the byte at offset ends up least significant; near
		// the array end fewer than eight bytes are read and the upper bits stay zero.
		for(int i = Math.min(s.length, offset + 8); --i >= offset;)
			ret = (ret << 8) | (s[i] & 0xFFL);
		return ret;
	}

	private static final void packLong(long value, byte[] dest, int offset) {
		// The low byte is written first, and writing stops at the array end, dropping any
		// remaining high bytes.
		int top = Math.min(dest.length, offset + 8);
		for(int i = offset; i < top; i++) {
			dest[i] = (byte)value;
			value >>= 8;
		}
	}
	
	private static String toLiteral(final String source) {
		// NUL characters are refused because the constructor cuts the decoded string at the first
		// zero character.
		if(source.indexOf(0) != -1)
			throw new IllegalArgumentException(new PackedString(new long[] {2598583114197433456L, -2532951909540716745L, 1850312903926917213L, -7324743161950196342L, 3319654553699491298L}).toString());
		
		byte[] data;
		try {
			data = source.getBytes(CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		
		long key;
		{
			Random rnd = new Random();
			while((key = rnd.nextLong()) == 0L);
		}
		
		Random keyStream = new Random(key);
		
		StringBuffer sb = new StringBuffer(new PackedString(new long[] {-6733388613909857970L, -557652741307719956L, 563088487624542180L, 5623833171491374716L, -2309350771052518321L, 2627844803624578169L}).toString());
		appendHexLong(sb, key);
		// Each 8-byte chunk is XORed with the next value from a Random seeded with key, in the
		// same order the constructor consumes them.
		for(int i = 0, len = data.length; i < len; i += 8) {
			long a = keyStream.nextLong();
			long a1 = unpackLong(data, i);
			long a2 = a ^ a1;
			sb.append(", ");
			appendHexLong(sb, a2);
		}
		sb.append(new PackedString(new long[] {4756003162039514438L, -7241174029104351587L, 2576762727660584163L, 2432800632635846553L}).toString());
		sb.append(source.replaceAll("\\\\", new PackedString(new long[] {7866777055383403009L, -5101749501440392498L}).toString()).replaceAll("\"", new PackedString(new long[] {-8797265930671803829L, -5738757606858957305L}).toString()));
		sb.append(new PackedString(new long[] {-4228881123273879289L, 1823585417647083411L}).toString());
		return sb.toString();
	}

	private static final void appendHexLong(StringBuffer sb, long i) {
		sb.append("0x");
		sb.append(Long.toHexString(i).toUpperCase());
		sb.append('L');
	}

	public PackedString(long[] value) {
		final int chunkCount = value.length;
		// One long is the seed, so n longs give 8 * (n - 1) bytes: three longs give 16 bytes and a
		// single long gives none.
		byte[] data = new byte[(chunkCount - 1) * 8];
		
		// A given seed always produces the same nextLong sequence, which is what lets packing and
		// unpacking agree.
		final Random rnd = new Random(value[0]);
		for(int i = 1; i < chunkCount; i++) {
			long a = value[i];
			long a2 = rnd.nextLong();
			
			packLong(a ^ a2, data, (i - 1) * 8);
		}
		String s;
		try {
			s = new String(data, CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		// Padding bytes in the last chunk decode as NUL characters, so everything from the first
		// one onward is dropped.
		int end = s.indexOf(0);
		this.value = end == -1 ? s : s.substring(0, end);
	}

	public final String toString() {
		return value;
	}
}
