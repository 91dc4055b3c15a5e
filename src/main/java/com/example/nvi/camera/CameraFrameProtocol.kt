/*
 * Writes camera frames to a data stream as a header of magic, version, width, height, byte length
 * and timestamp, followed by the raw bytes, and reads them back. Both directions run the same
 * header check, so only frames that pass it are written or returned.
 */
package com.example.nvi.camera

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

object CameraFrameProtocol {
    const val MAX_WIDTH = 1280
    const val MAX_HEIGHT = 720
    /**
     * 1280*720*3/2 = 1,382,400 bytes is the largest payload accepted.
     */
    const val MAX_BYTES = MAX_WIDTH * MAX_HEIGHT * 3 / 2
    private const val MAGIC = 0x4E564943
    private const val VERSION = 1

    private fun checkHeader(width: Int, height: Int, length: Int, timestampNs: Long) {
        // Dimensions must be even and length must equal width*height*3/2, so 640x480 needs exactly
        // 460,800 bytes, and the timestamp must be positive.
        if (width !in 2..MAX_WIDTH || height !in 2..MAX_HEIGHT ||
            width % 2 != 0 || height % 2 != 0 ||
            length != width * height * 3 / 2 || length > MAX_BYTES ||
            timestampNs <= 0
        ) throw IOException("Invalid camera frame header")
    }

    fun write(output: DataOutputStream, frame: Frame) {
        // The check runs before any write, so a bad frame throws without leaving a partial header
        // on the stream.
        checkHeader(frame.width, frame.height, frame.bytes.size, frame.timestampNs)
        output.writeInt(MAGIC)
        output.writeInt(VERSION)
        output.writeInt(frame.width)
        output.writeInt(frame.height)
        output.writeInt(frame.bytes.size)
        output.writeLong(frame.timestampNs)
        output.write(frame.bytes)
    }

    fun read(input: DataInputStream): Frame {
        if (input.readInt() != MAGIC || input.readInt() != VERSION)
            throw IOException("Unsupported camera protocol")
        val width = input.readInt()
        val height = input.readInt()
        val length = input.readInt()
        val timestamp = input.readLong()
        // The check runs before allocating, so a corrupt length cannot force an oversized array.
        checkHeader(width, height, length, timestamp)
        val bytes = ByteArray(length)
        input.readFully(bytes)
        return Frame(bytes, width, height, timestamp)
    }

    data class Frame(val bytes: ByteArray, val width: Int, val height: Int, val timestampNs: Long)
}
