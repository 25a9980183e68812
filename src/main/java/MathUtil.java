/*
 * Integer helpers: random numbers, percentages, a square root and the 16.16 fixed-point values
 * that Dialog keeps its height in.
 */
import java.util.Random;

public final class MathUtil {
	private static final Random random = new Random();
	
	/* A value in [0, n) */
	public static final int random(int n) {
		return (random.nextInt() & 0x7FFFFFFF) % n;
	}
	
	/* What part of b a is, in percent */
	public static final int ratio(int a, int b) {
		return a * 100 / b;
	}
	
	/* p percent of v */
	public static final int percentOf(int v, int p) {
		return v * p / 100;
	}
	
	public static final int sqrt(int n) {
		int r = 0;
		while ((r + 1) * (r + 1) <= n) r++;
		
		return r;
	}
	
	public static final long toFixed(int i) {
		return (long) i << 16;
	}
	
	public static final int toInt(long f) {
		return (int) (f >> 16);
	}
	
	public static final int shiftRight(int v, int n) {
		return v >> n;
	}
}
