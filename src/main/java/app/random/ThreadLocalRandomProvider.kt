/*
 * Returns the calling thread's ThreadLocalRandom each time, so each thread gets its own generator.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import random.PlatformRandom

/** 线程级别提供随机对象 */
class ThreadLocalRandomProvider : PlatformRandom() {
    override fun javaRandom(): Random {
        return ThreadLocalRandom.current()
    }
}
