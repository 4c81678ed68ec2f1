package com.teldania;

/**
 * List of constants used by the library
 */
public final class Constants {
	/** Common tag used for logging statements. */
	public static final String LOG_TAG = "AndroidGoodies";
	
	// Parameters for image results.
	/** Do not resize result images if this value is used as the parameter. */
	public static final int IMAGE_RESULT_SIZE_ORIGINAL	= 0;
	
	/** Identifier of the PNG image format. */
	public static final int IMAGE_FORMAT_PNG  = 0;
	/** Identifier of the JPEG image format. */
	public static final int IMAGE_FORMAT_JPEG = 1;
	
	/** Not instantiable. */
	private Constants() {}
}
