/*
 * Tests two lower parts on their own. FileLog's native writer must take a new target file after
 * being released and initialised again. InvokingPipeline must keep running queued events when lock
 * and wake are called while an earlier event is still blocked.
 */
package com.rz.gms.logan.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The parts under the statistics log: the native writer's handle and the pipeline's lock.
 */
@RunWith(RobolectricTestRunner::class)
class LogWriterTest {

    @Test
    fun releasedWriterStartsAfresh() {
        val folder = Files.createTempDirectory("writer").toFile()
        val writer = object : FileLog() {}
        writer.nativeInit(File(folder, ".logCache").path, 64, File(folder, "first.txt").path, false)
        writer.releaseNative()
        writer.nativeInit(File(folder, ".logCache").path, 64, File(folder, "second.txt").path, false)
        writer.printFile("line\n")
        writer.flushAsyncNative()
        // Text must land in second.txt, so releaseNative has to drop the first path. The flush is
        // expected to be on disk once flushAsyncNative returns.
        assertEquals("line\n", File(folder, "second.txt").readText())
        writer.releaseNative()
    }

    @Test
    fun wakeBeforeTheLockIsReached() {
        val pipeline = InvokingPipeline("test")
        val gate = CountDownLatch(1)
        val done = CountDownLatch(1)
        pipeline.queueEvent { gate.await() }
        // lock and wake are called while the first event still waits on gate. The done latch at
        // 369 shows that the pipeline still runs events afterwards.
        pipeline.lock()
        pipeline.wake()
        gate.countDown()
        pipeline.queueEvent { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        pipeline.quit()
    }
}
