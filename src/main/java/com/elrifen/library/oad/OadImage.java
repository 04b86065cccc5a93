package com.elrifen.library.oad;

import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.util.CommonUtils;

import java.io.File;

/**
 * Oad image descriptor
 */
public final class OadImage extends TaskBase {

	public byte[] image;

	/**
	 * blockSize counts the 4 byte block number plus payload. These fields are set from device
	 * notifications, not from the file.
	 */
	public int blockSize;
	public int blockCount;
	public int blockNum;

	public OadImage(File file) {
		super();

		// The whole file is held in memory, and block counts are derived from its length.
		image = CommonUtils.readFileBytes(file);
	}

	/**
	 * Printing the several parameters of the image file.
	 */
	public final void printHeader() {
		trace("# Identification                : %s", CommonUtils.sliceBytesToHex(image, 0, 8));
		trace("# CRC                           : %s", CommonUtils.sliceBytesToHex(image, 8, 4));
		trace("# BIM Version                   : %s", CommonUtils.sliceBytesToHex(image, 12, 1));
		trace("# Image Header Version          : %s", CommonUtils.sliceBytesToHex(image, 13, 1));
		trace("# Wireless Technology           : %s", CommonUtils.sliceBytesToHex(image, 14, 2));
		trace("# Image Information             : %s", CommonUtils.sliceBytesToHex(image, 16, 4));
		trace("# Image Validation              : %s", CommonUtils.sliceBytesToHex(image, 20, 4));
		trace("# Image Length                  : %s", CommonUtils.sliceBytesToHex(image, 24, 4));
		trace("# Program Entry Address         : %s", CommonUtils.sliceBytesToHex(image, 28, 4));
		trace("# Image Software Version        : %s", CommonUtils.sliceBytesToHex(image, 32, 4));
		trace("# Image End Address             : %s", CommonUtils.sliceBytesToHex(image, 36, 2));
		trace("# Image Header Length           : %s", CommonUtils.sliceBytesToHex(image, 38, 2));
		trace("# Boundary Information          : %s", CommonUtils.sliceBytesToHex(image, 40, 24));
		trace("# Contiguous Image Information  : %s", CommonUtils.sliceBytesToHex(image, 64, 12));
	}
}
