import java.awt.Rectangle;
import java.util.Date;

/** Tools to query the memory usage and to measure elapsed time.
 */
public final class SystemMonitor implements Runnable {
	/**
	 * Milliseconds since the epoch. Both are zero until startTimer runs, so earlier elapsed values
	 * are measured from the epoch.
	 */
	public static long startTime;
	public static long lastTick;

	public static boolean timingEnabled = false;

	static {
		new Rectangle(10, 10, 500, 350);
	}

	public SystemMonitor() {
	}
	/** Reports an out of memory error and tries to free memory. */
	public static void reportOutOfMemory(OutOfMemoryError e) {
		// Measured before any collection, so the reported figure is usage at the time of failure.
		// It is used heap, not the heap limit.
		long maxMem = SystemMonitor.getUsedMemory();
		System.gc();
		AppConfig.forceGc(4, 10);
		System.out.println("Out of memory occurred! Try using command line parameter\n  java -Xmx256m or -Xmx512m or higher\nto increase the maximal memory available to the virtual machine.");
		(new Throwable()).printStackTrace();
		System.out.println("Current maximal memory of VM = "+String.valueOf(maxMem)+" byte");
	}
	/** Returns using memory. */
	public static long getUsedMemory() {
		Runtime rt = Runtime.getRuntime();
		long maxMemory = rt.totalMemory();
		long freeMemory = rt.freeMemory();
		// Total minus free gives the heap currently in use, not the maximum the VM may grow to.
		long memory = maxMemory - freeMemory;
		return memory;
	}

	/** Returns elapsed time since last call. */
	public static long elapsedSinceLastTick() {
		Date nd = new Date();
		// Also resets the tick, so consecutive calls measure disjoint intervals.
		long etime = nd.getTime() - lastTick;
		lastTick = nd.getTime();
		return etime;
	}

	/** Returns elapsed time since the stopwatch was started. */
	public static long elapsedSinceStart() {
		return (new Date()).getTime() - startTime;
	}

	/** Start stopwatch (system time). */
	public static void startTimer() {
		Date nd = new Date();
		startTime = nd.getTime();
		lastTick = startTime;
	}

	/** Does nothing. */
	public void run() {
	}
}
