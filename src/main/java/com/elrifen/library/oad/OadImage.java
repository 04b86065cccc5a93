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
	 * The image identify request, 22 bytes of the image header: identification, BIM version,
	 * header version, image information, image length and software version.
	 */
	public final byte[] getIdentify() {
		byte[] identify = new byte[22];
		System.arraycopy(image, 0, identify, 0, 8);
		identify[8] = image[12];
		identify[9] = image[13];
		System.arraycopy(image, 16, identify, 10, 4);
		System.arraycopy(image, 24, identify, 14, 4);
		System.arraycopy(image, 32, identify, 18, 4);
		return identify;
	}

	/**
	 * Block blockNum: its number (4 bytes, little-endian), then up to blockSize - 4 bytes of the
	 * image from blockNum * (blockSize - 4); the last block is shorter.
	 */
	public final byte[] nextBlock() {
		int payloadSize = blockSize - 4;
		int offset = blockNum * payloadSize;
		int length = Math.min(payloadSize, image.length - offset);
		byte[] block = new byte[4 + length];
		for (int i = 0; i < 4; i++) {
			block[i] = (byte) (blockNum >> (8 * i));
		}
		System.arraycopy(image, offset, block, 4, length);
		return block;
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
