/*
 * Plain int constants. TAG_ values fall in 0–9, 256 and 512–520, and CODE_ values fall in 0,
 * 257–258, 4096–4101 and 4352. As compile-time constants they are inlined into callers, so
 * changing one means rebuilding those callers.
 */
package ctpl;

public final class CtplCodes {
    public static final int NONE = 0;
    public static final int TAG_1 = 1;
    public static final int TAG_256 = 256;
    public static final int CODE_257 = 257;
    public static final int TAG_512 = 512;
    public static final int CODE_4096 = 4096;
    public static final int CODE_4352 = 4352;
    public static final int ONE = 1;
    public static final int CODE_258 = 258;
    public static final int CODE_4097 = 4097;
    public static final int TAG_4 = 4;
    public static final int TAG_5 = 5;
    public static final int TAG_6 = 6;
    public static final int TAG_7 = 7;
    public static final int TAG_8 = 8;
    public static final int TAG_9 = 9;
    public static final int TAG_513 = 513;
    public static final int TAG_514 = 514;
    public static final int TAG_515 = 515;
    public static final int TAG_516 = 516;
    public static final int TAG_517 = 517;
    public static final int TAG_518 = 518;
    public static final int TAG_519 = 519;
    public static final int TAG_520 = 520;
    public static final int CODE_4098 = 4098;
    /**
     * NONE, ZERO, TAG_0, CODE_0 and DEFAULT_CODE all equal 0, and ONE equals TAG_1, so a single
     * switch cannot use two of them as case labels.
     */
    public static final int ZERO = 0;
    public static final int TAG_0 = 0;
    public static final int CODE_4099 = 4099;
    public static final int TWO = 2;
    public static final int THREE = 3;
    public static final int CODE_4100 = 4100;
    public static final int CODE_0 = 0;
    public static final int CODE_4101 = 4101;
    public static final int DEFAULT_CODE = 0;
}
