package com.example.nvihelp

import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

/** A bounded read on the camera socket. A hang-up reads as EOF. */
internal class CameraSocketInput(
    private val descriptor: ParcelFileDescriptor,
    private val job: Job,
    private val timeoutMs: () -> Long
) : InputStream() {
    // Reusing one byte avoids an allocation per single-byte read.
    private val oneByte = ByteArray(1)

    /**
     * Masking keeps byte 0xFF as 255, so only a real EOF returns -1.
     */
    override fun read(): Int = if (read(oneByte, 0, 1) < 0) -1 else oneByte[0].toInt() and 0xff

    override fun read(bytes: ByteArray, offset: Int, count: Int): Int {
        // InputStream contract: bad ranges throw, and an empty request returns 0 without polling.
        if (offset < 0 || count < 0 || count > bytes.size - offset)
            throw IndexOutOfBoundsException()
        if (count == 0) return 0

        // InputStream.read has no deadline parameter. Keep every read cancellable and bound the
        // whole read so a stalled peer cannot block forever.
        val deadline = SystemClock.elapsedRealtime() + timeoutMs()
        while (true) {
            job.ensureActive()
            if (SystemClock.elapsedRealtime() >= deadline)
                throw IOException("Camera frame read timed out")

            val poll = StructPollfd().apply {
                fd = descriptor.fileDescriptor
                events = OsConstants.POLLIN.toShort()
            }
            try {
                // Re-check cancellation after polling, before reading.
                Os.poll(arrayOf(poll), 100)
                job.ensureActive()
                if (poll.revents.toInt() and (OsConstants.POLLERR or OsConstants.POLLNVAL) != 0)
                    throw IOException("Camera socket unavailable")
                if (poll.revents.toInt() and OsConstants.POLLIN == 0) {
                    // A hang-up counts as EOF only when no data is left to read.
                    if (poll.revents.toInt() and OsConstants.POLLHUP != 0) return -1
                    continue
                }
                val read = Os.read(descriptor.fileDescriptor, bytes, offset, count)
                // A zero-byte read means the peer closed, which maps to -1.
                return if (read == 0) -1 else read
            } catch (error: ErrnoException) {
                // EAGAIN and EINTR loop back and retry within the same deadline.
                if (error.errno != OsConstants.EAGAIN && error.errno != OsConstants.EINTR)
                    throw IOException("Camera socket read failed", error)
            }
        }
    }

    override fun close() {
        // A failed shutdown is ignored so the descriptor is still closed.
        runCatching { Os.shutdown(descriptor.fileDescriptor, OsConstants.SHUT_RDWR) }
        descriptor.close()
    }
}
