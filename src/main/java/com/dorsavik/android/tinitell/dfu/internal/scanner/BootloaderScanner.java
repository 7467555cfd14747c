package com.dorsavik.android.tinitell.dfu.internal.scanner;

/**
 * Constants in an interface are implicitly public static final, so every scanner implementation
 * shares them.
 */
public interface BootloaderScanner {
	/* Timeout of searching for the DFU Bootloader. */
	long TIMEOUT = 5000; /* [ms] */

	/* Difference between the application address and the bootloader address. */
	int ADDRESS_DIFF = 1;

	/**
	 * Search for a bootloader advertising on an address other than the one given.
	 * 
	 * @param addressOfTheApplication
	 *            the target application device address
	 * @return address of the Bootloader
	 */
	String searchFor(String addressOfTheApplication);
}
