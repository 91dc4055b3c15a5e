/*
 * Converts a packed YUYV 4:2:2 frame into planar I420: a full Y plane, then a quarter-size U plane
 * and a quarter-size V plane.
 */
package com.example.nvihelp

internal fun yuyvToI420(input: ByteArray, width: Int, height: Int, stride: Int, output: ByteArray) {
    require(width > 0 && height > 0 && width % 2 == 0 && height % 2 == 0)
    // stride is the number of bytes in each input row; output needs width*height*3/2 bytes, which
    // is 460800 for 640x480.
    require(stride >= width * 2 && input.size >= stride * height && output.size >= width * height * 3 / 2)
    val plane = width * height
    // Each 2x2 pixel block yields four luma samples and one averaged U and V sample.
    for (y in 0 until height step 2) {
        for (x in 0 until width step 2) {
            // Each pixel pair occupies bytes Y0 U Y1 V, and second is the same pair one row down.
            val first = y * stride + x * 2
            val second = first + stride
            val lumaFirst = y * width + x
            val lumaSecond = lumaFirst + width
            output[lumaFirst] = input[first]
            output[lumaFirst + 1] = input[first + 2]
            output[lumaSecond] = input[second]
            output[lumaSecond + 1] = input[second + 2]
            val chroma = y / 2 * (width / 2) + x / 2
            // Averages the U samples of both rows, rounding half up, so 10 and 13 give 12.
            output[plane + chroma] = (((input[first + 1].toInt() and 255) + (input[second + 1].toInt() and 255) + 1) / 2).toByte()
            // The V plane starts after the Y and U planes, at plane + plane/4.
            output[plane + plane / 4 + chroma] = (((input[first + 3].toInt() and 255) + (input[second + 3].toInt() and 255) + 1) / 2).toByte()
        }
    }
}
