/*
 * Draws random numbers from the calling thread's own ThreadLocalRandom instead of one shared
 * generator.
 */
package n0

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * 使用ThreadLocalRandom的随机数实现
 */
class ThreadLocalRandomSource : kotlin.random.a_2() {
    public override fun e(from: Int, until: Int): Int {
        // Returns a value from `from` inclusive up to `until` exclusive; `from` >= `until` throws
        // IllegalArgumentException.
        return ThreadLocalRandom.current().nextInt(from, until)
    }

    override fun f(): Random {
        return ThreadLocalRandom.current()
    }
}
