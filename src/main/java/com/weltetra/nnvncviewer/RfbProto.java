/*
 * Speaks the client side of RFB 3.3 over any pair of streams, so a live socket and a recording
 * file both work. handshake must run first: it fills the desktop size, name and pixel format that
 * readServerMessage, readPixels and writeFramebufferUpdateRequest then use. Only raw-encoded
 * rectangles are decoded, each pixel converted to 0xRRGGBB for VncCanvas; other message types are
 * skipped by their length. The reply is always version 3.3, whatever version the server announces.
 */
package com.weltetra.nnvncviewer;

import com.weltetra.nnvncviewer.exception.AuthenticationFailedException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client side of the RFB protocol in its 3.3 form; reads a live server and a recording alike.
 */
class RfbProto {

	/**
	 * In 3.3 the server alone picks the security type and sends it as a 4-byte int.
	 */
	static final int SECURITY_FAILED = 0, SECURITY_NONE = 1, SECURITY_VNC_AUTH = 2;

	/**
	 * The type byte that starts each server message.
	 */
	static final int FRAMEBUFFER_UPDATE = 0, SET_COLOUR_MAP_ENTRIES = 1, BELL = 2, SERVER_CUT_TEXT = 3;

	protected final static Log logger = LogFactory.getLog(RfbProto.class);

	private final DataInputStream is;

	private final OutputStream os;

	int framebufferWidth, framebufferHeight;

	String desktopName;

	// the true-colour pixel format from ServerInit
	private int bytesPerPixel, redMax, greenMax, blueMax, redShift, greenShift, blueShift;

	private boolean bigEndian;

	/**
	 * Reads are buffered; writes go straight to out.
	 */
	RfbProto(InputStream in, OutputStream out) {
		is = new DataInputStream(new BufferedInputStream(in));
		os = out;
	}

	/**
	 * Version, security, ClientInit and ServerInit; a non-zero VNC authentication result throws
	 * AuthenticationFailedException.
	 */
	void handshake(String password) throws Exception {
		byte[] version = new byte[12];
		is.readFully(version);
		String serverVersion = new String(version, StandardCharsets.US_ASCII);
		// Only the "RFB " prefix is checked, so a server announcing 3.8 is still answered as 3.3
		// and must then follow the 3.3 sequence.
		if (!serverVersion.startsWith("RFB ")) {
			throw new Exception("not an RFB stream: " + serverVersion.trim());
		}
		logger.info("server version " + serverVersion.trim());
		os.write("RFB 003.003\n".getBytes(StandardCharsets.US_ASCII));

		int securityType = is.readInt();
		if (securityType == SECURITY_FAILED) {
			// A failed security type is followed by a length-prefixed reason, which becomes the
			// exception text.
			throw new Exception(readString());
		} else if (securityType == SECURITY_VNC_AUTH) {
			byte[] challenge = new byte[16];
			is.readFully(challenge);
			os.write(encryptChallenge(challenge, password));
			int result = is.readInt();
			// Any non-zero result fails, and the result code goes into the exception.
			if (result != 0) {
				throw new AuthenticationFailedException("VNC authentication failed", result);
			}
		} else if (securityType != SECURITY_NONE) {
			throw new Exception("unknown security type " + securityType);
		}

		// ClientInit: share the desktop with other clients
		os.write(1);

		framebufferWidth = is.readUnsignedShort();
		framebufferHeight = is.readUnsignedShort();
		// ServerInit: width, height, the 16-byte pixel format, then the name. Bits per pixel
		// become bytes, so 32 gives 4.
		bytesPerPixel = is.readUnsignedByte() / 8;
		is.readUnsignedByte(); // depth
		bigEndian = is.readUnsignedByte() != 0;
		is.readUnsignedByte(); // true colour
		redMax = is.readUnsignedShort();
		greenMax = is.readUnsignedShort();
		blueMax = is.readUnsignedShort();
		redShift = is.readUnsignedByte();
		greenShift = is.readUnsignedByte();
		blueShift = is.readUnsignedByte();
		// The pixel format ends in three padding bytes.
		skip(3);
		desktopName = readString();
	}

	/**
	 * DES of the challenge keyed by the password's first 8 bytes, each bit-reversed.
	 */
	static byte[] encryptChallenge(byte[] challenge, String password) throws GeneralSecurityException {
		byte[] key = new byte[8];
		// The key is eight bytes: a shorter password is zero-padded, a longer one cut off, and
		// null counts as empty.
		byte[] passwordBytes = password == null ? new byte[0] : password.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < key.length && i < passwordBytes.length; i++) {
			// Integer.reverse puts the byte's bits, reversed, in the top eight bits of the int,
			// whatever the sign extension below; >>> 24 moves them down. For 0x01 this gives
			// 0x80000000 and then 0x80.
			key[i] = (byte) (Integer.reverse(passwordBytes[i]) >>> 24);
		}
		// ECB without padding encrypts the 16-byte challenge as two 8-byte blocks, giving a
		// 16-byte response.
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		return des.doFinal(challenge);
	}

	/**
	 * Asks for the whole screen, or with incremental only for what has changed.
	 */
	void writeFramebufferUpdateRequest(boolean incremental) throws IOException {
		// Type 3, the incremental flag, x and y both zero, then width and height big-endian; a
		// width of 1024 (0x0400) is sent as 4, 0.
		os.write(new byte[] { 3, (byte) (incremental ? 1 : 0), 0, 0, 0, 0,
				(byte) (framebufferWidth >> 8), (byte) framebufferWidth,
				(byte) (framebufferHeight >> 8), (byte) framebufferHeight });
	}

	/**
	 * Reads one server message; a FramebufferUpdate is drawn on the canvas and returns true, the
	 * others are dropped.
	 */
	boolean readServerMessage(VncCanvas canvas) throws Exception {
		int type = is.readUnsignedByte();
		switch (type) {
		case FRAMEBUFFER_UPDATE:
			// One padding byte precedes the rectangle count.
			is.readUnsignedByte();
			int rectangles = is.readUnsignedShort();
			for (int i = 0; i < rectangles; i++) {
				int x = is.readUnsignedShort();
				int y = is.readUnsignedShort();
				int width = is.readUnsignedShort();
				int height = is.readUnsignedShort();
				int encoding = is.readInt();
				// Only raw encoding, 0, is understood; anything else stops the stream.
				if (encoding != 0) {
					throw new Exception("unsupported encoding " + encoding);
				}
				canvas.drawPixels(x, y, width, height, readPixels(width * height));
			}
			return true;
		case SET_COLOUR_MAP_ENTRIES:
			skip(3);
			// Three bytes of padding and first-colour index, then the count of colours at six
			// bytes each, three 16-bit values.
			skip(is.readUnsignedShort() * 6);
			return false;
		case BELL:
			return false;
		case SERVER_CUT_TEXT:
			skip(3);
			// Three padding bytes, then the text length and text.
			skip(is.readInt());
			return false;
		default:
			// An unknown type has no known length, so the stream cannot be followed past it.
			throw new Exception("unknown server message type " + type);
		}
	}

	private int[] readPixels(int count) throws IOException {
		// Raw data carries width times height pixels of bytesPerPixel bytes each.
		byte[] data = new byte[count * bytesPerPixel];
		is.readFully(data);
		int[] rgb = new int[count];
		for (int i = 0; i < count; i++) {
			int pixel = 0;
			for (int b = 0; b < bytesPerPixel; b++) {
				// Little-endian puts byte b at bit 8·b. For 4 bytes 00 00 ff 00 with shifts 16/8/0
				// and maxima 255, the pixel is 0xff0000, pure red.
				int shift = 8 * (bigEndian ? bytesPerPixel - 1 - b : b);
				pixel |= (data[i * bytesPerPixel + b] & 0xff) << shift;
			}
			rgb[i] = colour(pixel, redShift, redMax) << 16 | colour(pixel, greenShift, greenMax) << 8
					| colour(pixel, blueShift, blueMax);
		}
		return rgb;
	}

	private static int colour(int pixel, int shift, int max) {
		// Scales a channel from 0..max to 0..255: with max 31, the value 31 gives 255 and 16 gives
		// 16·255/31 = 131.
		return (pixel >> shift & max) * 255 / max;
	}

	private String readString() throws IOException {
		// A 4-byte length, then that many bytes, one character each in ISO-8859-1.
		byte[] text = new byte[is.readInt()];
		is.readFully(text);
		return new String(text, StandardCharsets.ISO_8859_1);
	}

	private void skip(int count) throws IOException {
		// readFully consumes exactly count bytes or throws EOFException.
		is.readFully(new byte[count]);
	}
}
