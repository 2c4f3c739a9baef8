/*
 * A Number that wraps an int value and derives a flags word from it. The value is XORed with KEY.
 * Of the bits 512, 32768, 2, 4 and 8, checked in that order, only the first one set is kept; if
 * none is set, only the two lowest bits survive. Then only one of the bits 1 and 4096 is kept. The
 * accessors mask this word. flags is transient, so a deserialized instance has flags 0.
 */
package com.xj.anylogic.engine.internal.support;

@SuppressWarnings("nls")
public final class IntFlags extends Number {

	private static final long serialVersionUID = 8345962009736559013L;

	private final int value;
	private final transient int flags;
	
	public IntFlags(Number value) {
		super();		
		this.value = value.intValue();
		int seed = this.value;
		seed = seed ^ KEY;
		// Bits other than the five tested ones pass through unchanged, except in the final branch.
		// Example: a value of 0 gives seed 0xA6D2, which has bit 512 set, so bits 32768, 2, 4 and
		// 8 are cleared and getKnownFlags returns 512.
		seed = 
				(seed & BIT_9) == BIT_9 ? 
					seed & ~(BIT_15 | BIT_1 | BIT_2 | BIT_3) :
				(seed & BIT_15) == BIT_15 ? 
					seed & ~(BIT_9 | BIT_1 | BIT_2 | BIT_3) : 
				(seed & BIT_1) == BIT_1 ? 
					seed & ~(BIT_15 | BIT_9 | BIT_2 | BIT_3) : 
				(seed & BIT_2) == BIT_2 ? 
					seed & ~(BIT_15 | BIT_9 | BIT_1 | BIT_3) : 
				(seed & BIT_3) == BIT_3 ? 
					seed & ~(BIT_15 | BIT_9 | BIT_1 | BIT_2) : 
						seed & 0x00000003;
		// Bit 1 wins over bit 4096; if neither is set, the seed is unchanged.
		seed = (seed & BIT_0) == BIT_0 ? seed & ~BIT_12 : 
			(seed & BIT_12) == BIT_12 ? seed & ~BIT_0 : seed;
		this.flags = seed;
	}
	
	public final double doubleValue() {
		return this.value;
	}
	                                                                                                          
	public final float floatValue() {
		return this.value;
	}
	
	public final int intValue() {
		return this.value;
	}
	
	public final long longValue() {
		return this.value;
	}

	public static final int getSeed() {
		return 0x4000A6D1;
	}

	/**
	 * At most one of the five masked bits can be set, so the result is 0 or a single bit.
	 */
	public final int getKnownFlags() {
		return this.flags & MASK_ALL;
	}
	
	/**
	 * Returns the known flag that the constructor kept (512, 32768, 2, 4 or 8; 0 if none), the same
	 * value as getKnownFlags().
	 */
	public final int getMode() {
		return getKnownFlags();
	}
	
	/**
	 * Returns 1, 4096 or 0, since the constructor keeps at most one of them.
	 */
	public final int getLowFlags() {
		return this.flags & ( BIT_0 | BIT_12 );
	}
	
	public final int getFlags() {
		return this.flags;
	}
	
	/**
	 * Returns 4, 8 or 0; a nonzero result requires that 4 or 8 was the known bit the constructor
	 * kept.
	 */
	public final int getMaskedFlags() {
		return this.flags & ( BIT_2 | BIT_3 );
	}
	
	@Override
	public final String toString() {
		return String.valueOf(intValue());
	}
	
	private static int KEY = 0xA6D2;
	
	private static int BIT_8 = 0x00000100;
	private static int BIT_9 = 0x00000200;
	private static int BIT_15 = 0x00008000;

	private static int BIT_1 = 0x00000002;
	private static int BIT_2 = 0x00000004;
	private static int BIT_3 = 0x00000008;

	private static int BIT_0 = 0x00000001;
	private static int BIT_12 = 0x00001000;
	private static int BIT_12_ALT = 0x00001000|0x00000001;

	private static int MASK_ALL = BIT_1 | BIT_2 | BIT_3 | BIT_9 | BIT_15;
	
	private static int BIT_30 = 0x40000000;

}
